// Stand-in for the VK SDK's VKSdk: login starts the VK sign-in screen (action "com.vk.sdk.LOGIN", extra "scope") for request code 10485;
// its OK result carries the user in the extras "user_id" and "token", a cancel gives onError(VK_CANCELED).
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public static final String ACTION_LOGIN = "com.vk.sdk.LOGIN", EXTRA_USER_ID = "user_id", EXTRA_TOKEN = "token";
    public static final int REQUEST_CODE = 10485;

    private VKSdk() {
    }

    // the stand-in needs no app id
    public static VKSdk customInitialize(Context ctx, int appId, String apiVer) {
        return new VKSdk();
    }

    public static void login(Activity activity, String... scope) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("scope", scope), REQUEST_CODE);
    }

    // no session is kept
    public static void logout() {
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE) return false;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (resultCode == Activity.RESULT_OK && token != null && userId != null) {
            VKAccessToken t = new VKAccessToken();
            t.accessToken = token;
            t.userId = userId;
            t.created = System.currentTimeMillis();
            callback.onResult(t);
        } else {
            callback.onError(new VKError(resultCode == Activity.RESULT_CANCELED ? VKError.VK_CANCELED : VKError.VK_API_ERROR));
        }
        return true;
    }
}
