// Stand-in for Google Play services' Place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Lacks getId and other real Place getters.
 */
public interface Place {
    CharSequence getName();
    CharSequence getAddress();
    CharSequence getPhoneNumber();
    CharSequence getAttributions();
    float getRating();
    LatLng getLatLng();
}
