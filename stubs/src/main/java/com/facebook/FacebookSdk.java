// Stand-in for the Facebook SDK's FacebookSdk: there is nothing to set up, sign-in goes through LoginManager's screen.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Does nothing here, while the SDK's version sets itself up from the app id in the manifest.
     */
    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
