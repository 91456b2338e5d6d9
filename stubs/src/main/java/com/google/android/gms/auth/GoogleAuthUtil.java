// Stand-in for Google Play services' GoogleAuthUtil: answers only for a "com.google" account in the device's AccountManager;
// account id = UUID.nameUUIDFromBytes(name as UTF-8).toString(), token = "gp-token-" + name.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
        return UUID.nameUUIDFromBytes(account(context, accountName).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // The scope is ignored, unlike Play services, whose token is issued by Google for the
        // requested scope.
        return "gp-token-" + account(context, accountName);
    }

    private static String account(Context context, String accountName) throws GoogleAuthException {
        for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
            if (a.name.equals(accountName)) return accountName;
        throw new GoogleAuthException("BadUsername: no Google account " + accountName + " on this device");
    }
}
