// Stand-in for Google Play services' Polyline: lives in its map's list until remove(); drawn as straight segments.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> owner;
    private final View view;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    public Polyline(PolylineOptions options, Collection<Polyline> owner, View view) {
        this.owner = owner;
        this.view = view;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    /**
     * Segments are straight; the options' geodesic flag is never copied, unlike Google Maps, which
     * draws geodesic lines along great circles.
     */
    public void draw(Canvas canvas, Projection projection) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        Point a = null;
        for (LatLng l : points) {
            Point b = projection.toScreenLocation(l);
            if (a != null) canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            a = b;
        }
    }
}
