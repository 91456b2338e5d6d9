// Stand-in for Google Play services' PlaceAutocomplete: build() gives the search screen's Intent (extras "mode", "bounds" = {sw lat, sw lng, ne lat, ne lng});
// getPlace reads the picked place from the result extras "name", "address" (String) and "latitude", "longitude" (double), as PlacePicker's result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final String ACTION_AUTOCOMPLETE = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";
    public static final String EXTRA_NAME = "name", EXTRA_ADDRESS = "address", EXTRA_LATITUDE = "latitude", EXTRA_LONGITUDE = "longitude";

    public static Place getPlace(Context context, Intent intent) {
        final String name = intent.getStringExtra(EXTRA_NAME), address = intent.getStringExtra(EXTRA_ADDRESS);
        final LatLng latLng = intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)
                ? new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0)) : null;
        return new Place() {
            public CharSequence getName() { return name; }
            public CharSequence getAddress() { return address == null ? "" : address; }
            public CharSequence getPhoneNumber() { return null; }
            public CharSequence getAttributions() { return null; }
            // Always -1, the real API's sign for no rating; phone number and attributions are
            // likewise always null.
            public float getRating() { return -1; }
            public LatLng getLatLng() { return latLng; }
        };
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent(ACTION_AUTOCOMPLETE);

        public IntentBuilder(int mode) {
            intent.putExtra("mode", mode);
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            intent.putExtra("bounds", new double[]{bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude});
            return this;
        }

        /**
         * Never throws in this stub, unlike the real builder, which throws when Play services is
         * missing or needs repair.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(intent);
        }
    }
}
