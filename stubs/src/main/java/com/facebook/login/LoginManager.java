// Stand-in for the Facebook SDK's LoginManager: login starts the Facebook sign-in screen (action "com.facebook.LOGIN", extra "permissions")
// for request code 0xface (64206); its OK result carries the user in the extras "user_id" and "token", a cancel gives onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN", EXTRA_USER_ID = "user_id", EXTRA_TOKEN = "token";
    public static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            // Nothing is stored on success, while the SDK also makes the token AccessToken's
            // current one.
            if (resultCode == Activity.RESULT_OK && token != null && userId != null)
                callback.onSuccess(new LoginResult(new AccessToken(token, userId)));
            else if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
            else callback.onError(new FacebookException("Facebook login failed"));
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    // no session is kept
    public void logOut() {
    }
}
