// Stand-in for Google Play services' Marker: lives in its map's list until remove(); identity equality; draws its icon at its projected point.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.Collection;

/**
 * Lacks the real marker's title, snippet, rotation, visibility and alpha setters.
 */
public final class Marker {
    private final Collection<Marker> owner;
    private final View view;
    private final float alpha;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU, anchorV;

    public Marker(MarkerOptions options, Collection<Marker> owner, View view) {
        this.owner = owner;
        this.view = view;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        alpha = options.alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.postInvalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.postInvalidate();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        view.postInvalidate();
    }

    public void remove() {
        owner.remove(this);
        view.postInvalidate();
    }

    // screen rectangle of the icon (the default icon is a 20 dp dot)
    public RectF bounds(Projection projection, Resources res) {
        Bitmap b = icon == null ? null : icon.get(res);
        float d = 20 * res.getDisplayMetrics().density, w = b == null ? d : b.getWidth(), h = b == null ? d : b.getHeight();
        Point p = projection.toScreenLocation(position);
        return new RectF(p.x - anchorU * w, p.y - anchorV * h, p.x + (1 - anchorU) * w, p.y + (1 - anchorV) * h);
    }

    public void draw(Canvas canvas, Projection projection, Resources res) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.RED);
        paint.setAlpha(Math.round(alpha * 255));
        // Without an icon this draws a red 20 dp dot, where the real map shows its default pin.
        Bitmap b = icon == null ? null : icon.get(res);
        if (b != null) canvas.drawBitmap(b, null, bounds(projection, res), paint);
        else canvas.drawOval(bounds(projection, res), paint);
    }
}
