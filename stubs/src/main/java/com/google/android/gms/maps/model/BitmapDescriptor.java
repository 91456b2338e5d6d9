// Stand-in for Google Play services' BitmapDescriptor: a marker icon, a bitmap or a drawable resource decoded when first drawn.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    Bitmap get(Resources res) {
        if (bitmap == null && resourceId != 0) bitmap = BitmapFactory.decodeResource(res, resourceId);
        return bitmap;
    }
}
