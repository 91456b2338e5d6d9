// Stand-in for Google Play services' PlaceFilter.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PlaceFilter {
    private final boolean requireOpenNow;
    private final List<String> placeIds;

    /**
     * Stored but never read here; the real filter exposes and applies these.
     */
    public PlaceFilter(boolean requireOpenNow, Collection<String> restrictToPlaceIds) {
        this.requireOpenNow = requireOpenNow;
        placeIds = restrictToPlaceIds == null ? new ArrayList<>() : new ArrayList<>(restrictToPlaceIds);
    }
}
