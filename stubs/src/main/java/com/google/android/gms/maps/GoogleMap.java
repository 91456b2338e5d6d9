// Stand-in for Google Play services' GoogleMap: camera, markers, polylines and listeners over a plain view that paints them and takes taps, long presses and drags.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }
    public interface OnMarkerDragListener { void onMarkerDragStart(Marker marker); void onMarkerDrag(Marker marker); void onMarkerDragEnd(Marker marker); }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int padLeft, padTop, padRight, padBottom;
    private Runnable animation;
    private boolean panned;
    private OnMapClickListener mapClick;
    private OnMapLongClickListener mapLongClick;
    private OnMarkerClickListener markerClick;
    private OnInfoWindowClickListener infoWindowClick;
    private OnCameraChangeListener cameraChange;
    final View view;

    /**
     * Handles only taps, long presses and one-finger drags; the real map's pinch zoom, rotate and
     * tilt gestures are absent.
     */
    GoogleMap(Context context) {
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longClick(getProjection().at(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Only the scroll flag is checked; the other UiSettings flags have no effect here.
                if (!uiSettings.scroll) return false;
                Projection p = getProjection();
                CameraPosition c = camera;
                setCamera(new CameraPosition(p.at(p.cx + dx, p.cy + dy), c.zoom, c.tilt, c.bearing), false);
                panned = true;
                return true;
            }
        });
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // A flat fill instead of map tiles; tilt and bearing are ignored when drawing.
                canvas.drawColor(0xFFE8E4DA);
                Projection p = getProjection();
                for (Polyline l : polylines) l.draw(canvas, p);
                for (Marker m : markers) m.draw(canvas, p, getResources());
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                boolean handled = gestures.onTouchEvent(e);
                int action = e.getActionMasked();
                if (panned && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    panned = false;
                    notifyCamera(camera);
                }
                return handled;
            }
        };
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(resolve(update), true);
    }

    /**
     * Jumps to the target in one posted step, where the real map animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        final CameraPosition target = resolve(update);
        handler.removeCallbacks(animation);
        animation = () -> setCamera(target, true);
        handler.post(animation);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.postInvalidate();
        return polyline;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density,
                padLeft, padTop, padRight, padBottom);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
        view.postInvalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClick = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClick = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClick = listener; }
    /**
     * Stored but never called in this stub, which shows no info windows.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClick = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChange = listener; }

    // test hooks: what is on the map, and taps as a user makes them
    public List<Marker> getMarkers() { return Collections.unmodifiableList(markers); }
    public List<Polyline> getPolylines() { return Collections.unmodifiableList(polylines); }

    /**
     * With no listener or a false result this only recentres; the real map also shows the marker's
     * info window when it has a title.
     */
    public void clickMarker(Marker marker) {
        if (markerClick == null || !markerClick.onMarkerClick(marker))
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    public void click(LatLng point) {
        if (mapClick != null) mapClick.onMapClick(point);
    }

    public void longClick(LatLng point) {
        if (mapLongClick != null) mapLongClick.onMapLongClick(point);
    }

    private void tap(float x, float y) {
        Projection p = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).bounds(p, view.getResources()).contains(x, y)) {
                clickMarker(markers.get(i));
                return;
            }
        }
        click(p.at(x, y));
    }

    private CameraPosition resolve(CameraUpdate u) {
        CameraPosition c = camera;
        if (u.position != null) return u.position;
        if (u.bounds == null) return new CameraPosition(u.target, Float.isNaN(u.zoom) ? c.zoom : u.zoom, c.tilt, c.bearing);
        if (view.getWidth() == 0 || view.getHeight() == 0)
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        LatLngBounds b = u.bounds;
        double x0 = Projection.x(b.southwest.longitude), x1 = Projection.x(b.northeast.longitude);
        if (x1 < x0) x1 += 1;
        double y0 = Projection.y(b.northeast.latitude), y1 = Projection.y(b.southwest.latitude);
        double world = 256 * view.getResources().getDisplayMetrics().density;
        double w = view.getWidth() - padLeft - padRight - 2 * u.padding, h = view.getHeight() - padTop - padBottom - 2 * u.padding;
        double zoom = Math.log(Math.min(w / ((x1 - x0) * world), h / ((y1 - y0) * world))) / Math.log(2);
        return new CameraPosition(new LatLng(Projection.lat((y0 + y1) / 2), Projection.lng((x0 + x1) / 2)), (float) zoom, 0, 0);
    }

    private void setCamera(CameraPosition c, boolean notify) {
        handler.removeCallbacks(animation);
        camera = new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, c.zoom)), c.tilt, c.bearing);
        view.postInvalidate();
        if (notify) notifyCamera(camera);
    }

    private void notifyCamera(final CameraPosition position) {
        handler.post(() -> {
            if (cameraChange != null) cameraChange.onCameraChange(position);
        });
    }
}
