// Stand-in for Google Play services' Places: the API names, and a current-place lookup that answers (on the main thread) with no likelihoods.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api<Api.ApiOptions.NotRequiredOptions> GEO_DATA_API = new Api<>();
    public static final Api<Api.ApiOptions.NotRequiredOptions> PLACE_DETECTION_API = new Api<>();
    public static final PlaceDetectionApi PlaceDetectionApi = (client, filter) -> callback ->
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(new PlaceLikelihoodBuffer()));
}
