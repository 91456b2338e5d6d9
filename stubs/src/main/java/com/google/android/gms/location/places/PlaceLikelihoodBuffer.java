// Stand-in for Google Play services' PlaceLikelihoodBuffer: holds no likelihoods (there is no place-detection server here).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;

import java.util.Collections;
import java.util.Iterator;

public class PlaceLikelihoodBuffer implements Result, Iterable<PlaceLikelihood> {
    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return Collections.emptyIterator();
    }

    public void release() {
    }
}
