// Stand-in for Google Play services' UserRecoverableAuthException: GoogleAuthUtil never throws it, so it carries no Intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private UserRecoverableAuthException() {
        super(null);
    }

    public Intent getIntent() {
        return null;
    }
}
