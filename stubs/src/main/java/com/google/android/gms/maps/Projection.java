// Stand-in for Google Play services' Projection: an immutable Web-Mercator snapshot of the camera over the map view's size, density and padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final int width, height;
    private final double x0, y0, scale;
    final double cx, cy;

    /**
     * Ignores camera tilt and bearing, unlike the real projection, so points are placed as on a
     * flat, north-up map.
     */
    Projection(CameraPosition camera, int width, int height, float density, int left, int top, int right, int bottom) {
        this.width = width;
        this.height = height;
        scale = 256 * density * Math.pow(2, camera.zoom);
        x0 = x(camera.target.longitude);
        y0 = y(camera.target.latitude);
        cx = left + (width - left - right) / 2.0;
        cy = top + (height - top - bottom) / 2.0;
    }

    public LatLng fromScreenLocation(Point point) {
        return at(point.x, point.y);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x0;
        dx -= Math.floor(dx + 0.5);
        return new Point((int) Math.round(cx + dx * scale), (int) Math.round(cy + (y(location.latitude) - y0) * scale));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = at(0, 0), farRight = at(width, 0), nearLeft = at(0, height), nearRight = at(width, height);
        boolean world = width >= scale;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(nearLeft.latitude, world ? -180 : farLeft.longitude),
                new LatLng(farRight.latitude, world ? 179.999999 : nearRight.longitude)));
    }

    LatLng at(double px, double py) {
        double y = Math.max(0, Math.min(1, y0 + (py - cy) / scale));
        return new LatLng(lat(y), lng(x0 + (px - cx) / scale));
    }

    // world coordinates in [0,1]
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    static double lng(double x) {
        return x * 360 - 180;
    }
}
