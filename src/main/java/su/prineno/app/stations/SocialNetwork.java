/*
 * Runs Facebook, VK and Google sign-in and reports each outcome through a
 * RLStationInfo.SocialNetworkLoginListener as result(success, token, user id), with nulls on
 * failure. Each login method stores its listener and opens the provider's screen. The owning
 * activity must forward its onActivityResult here, because that is where picker, Facebook and VK
 * results are read. The constructor initializes the Facebook and VK SDKs and registers the
 * Facebook callback, so it must run before any login. Google results go through GetUsernameTask,
 * which fetches the account id and token off the main thread.
 */
package su.prineno.app.stations;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.io.IOException;
import java.util.Arrays;

import su.prineno.app.stations.fragments.map.RLStationInfo;
import su.prineno.app.stations.tool.Logcat;

public class SocialNetwork {

    private static final String TAG = SocialNetwork.class.getSimpleName();

    /**
     * Shared by the account picker and the Google consent screen, so both come back through the
     * same branch of onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1001;

    private final Activity activity;
    private CallbackManager callback_manager;

    /**
     * Set by the matching login call and replaced by the next one; every use is null-checked, so a
     * result that arrives with no listener is dropped.
     */
    RLStationInfo.SocialNetworkLoginListener fb_snll;
    RLStationInfo.SocialNetworkLoginListener gp_snll;
    RLStationInfo.SocialNetworkLoginListener vk_snll;
    // The picked Google account, kept for the consent screen's result, which may carry no name.
    String gp_email;

    public SocialNetwork(final Activity activity) {

        this.activity = activity;

        FacebookSdk.sdkInitialize(activity);
        // VK app id placeholder
        VKSdk.customInitialize(activity.getApplicationContext(),0,"com_vk_sdk_ApiVersion");

        callback_manager = CallbackManager.Factory.create();
        // This callback fires only after onActivityResult hands the result to callback_manager.
        LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken
                        accessToken = loginResult.getAccessToken()
                ;

                String
                        token = accessToken.getToken(),
                        user_id = accessToken.getUserId()
                ;

                // A success that lacks a token or user id is reported as a failure.
                if (token == null || user_id == null) {
                    if(fb_snll != null) fb_snll.result(false, null, null);
                } else {
                    if(fb_snll != null) fb_snll.result(true, token, user_id);
                }
            }

            @Override
            public void onCancel() {
                if(fb_snll != null) fb_snll.result(false, null, null);
            }

            @Override
            public void onError(FacebookException exception) {
                Logcat.e(TAG, exception.toString());
                if(fb_snll != null) fb_snll.result(false, null, null);
            }
        });

    }

    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {

        // A picked Google account starts a background task that fetches the account id and token;
        // a cancelled picker or consent screen is a failed login.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT && resultCode == Activity.RESULT_OK) {

            String mEmail = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (mEmail != null) gp_email = mEmail;
            // The task reads gp_snll when it finishes, not when it is created, so a later loginGP
            // call changes who receives this result.
            new SocialNetwork.GetUsernameTask(activity, gp_email).execute();
        } else if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            if(gp_snll != null) gp_snll.result(false, null, null);
        }

        // Every result also goes to the Facebook and VK SDKs, whatever its request code, and each
        // SDK handles only its own requests.
        if (callback_manager != null)
            callback_manager.onActivityResult(requestCode, resultCode, intent);

        VKSdk.onActivityResult(requestCode, resultCode, intent, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                new StringBuilder()
                        .append("access token  | ").append(res.accessToken).append('\n')
                        .append("email         | ").append(res.email).append('\n')
                        .append("userId        | ").append(res.userId).append('\n')
                        .append("httpsRequired | ").append(res.httpsRequired).append('\n')
                        .append("secret        | ").append(res.secret).append('\n')
                        .append("created       | ").append(res.created).append('\n')
                        .append("expiresIn     | ").append(res.expiresIn).append('\n');

                // When either field is null, the VK caller is told of a failure.
                if( res.userId != null && res.accessToken != null ) {
                    String
                            token = res.accessToken,
                            user_id = res.userId
                    ;

                    if (token == null || user_id == null) {
                        if(vk_snll != null) vk_snll.result(false, null, null);
                    } else {
                        if(vk_snll != null) vk_snll.result(true, token, user_id);
                    }
                } else if(vk_snll != null) vk_snll.result(false, null, null);
            }
            @Override
            public void onError(VKError error) {
                Logcat.e(TAG, error.toString());
                if(vk_snll != null) vk_snll.result(false, null, null);
            }
        });

    }

    /**
     * Starts VK login with no scope list; the outcome arrives through onActivityResult.
     */
    public void loginVK(RLStationInfo.SocialNetworkLoginListener snll) {
        vk_snll = snll;
        VKSdk.login(activity, null);
    }

    public void loginFB(RLStationInfo.SocialNetworkLoginListener snll){
        fb_snll = snll;
        // Requests only the public_profile read permission; the outcome reaches the callback
        // registered in the constructor.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    /**
     * Opens the account picker limited to Google accounts; the chosen name comes back to
     * onActivityResult under REQUEST_CODE_PICK_ACCOUNT.
     */
    public void loginGP(RLStationInfo.SocialNetworkLoginListener snll) {
        gp_snll = snll;
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    /**
     * Signs out of the VK and Facebook SDKs.
     */
    public void onDestroy() {
        VKSdk.logout();
        LoginManager.getInstance().logOut();
    }

    /**
     * Non-static, so it reports to the enclosing object's gp_snll; as AsyncTask work, those
     * listener calls run on the worker thread and not the UI thread.
     */
    public class GetUsernameTask extends AsyncTask<Void, Void, Void> {

        Activity activity;
        String mEmail;

        GetUsernameTask(Activity activity, String email) {
            this.activity = activity;
            this.mEmail = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                String
                        token = null,
                        uid = null
                ;

                try {
                    // Both calls block on the network, which is why they run in doInBackground; if
                    // getToken fails after getAccountId succeeds, uid is set but token stays null
                    // and the result is a failure.
                    uid = GoogleAuthUtil.getAccountId(activity, mEmail);
                    token = GoogleAuthUtil.getToken(activity, mEmail, "oauth2:https://www.googleapis.com/auth/userinfo.profile");
                } catch (UserRecoverableAuthException e) {
                    Logcat.e(TAG, "UserRecoverableAuthException: " + e.getMessage());
                    // Restarting with the same request code means the user's consent leads back
                    // into the account branch and another token attempt, which gives the result.
                    activity.startActivityForResult(e.getIntent(), REQUEST_CODE_PICK_ACCOUNT);
                    return null;
                } catch (GoogleAuthException e) {
                    Logcat.e(TAG, "UserRecoverableAuthException: " + e.getMessage());
                }

                if (token == null || uid == null) {
                    if(gp_snll != null) gp_snll.result(false, null, null);
                } else {
                    if(gp_snll != null) gp_snll.result(true, token, uid);
                }
            } catch (IOException e) {
                if(gp_snll != null) gp_snll.result(false, null, null);
            }
            return null;
        }

    }
}
