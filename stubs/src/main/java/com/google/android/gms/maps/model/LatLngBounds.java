// Stand-in for Google Play services' LatLngBounds (a box may cross the 180th meridian).
package com.google.android.gms.maps.model;

/**
 * Lacks the real class's builder, including and getCenter.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        double lng = point.longitude, west = southwest.longitude, east = northeast.longitude;
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && (west <= east ? west <= lng && lng <= east : west <= lng || lng <= east);
    }
}
