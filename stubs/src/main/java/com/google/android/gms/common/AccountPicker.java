// Stand-in for Google Play services' AccountPicker: the account picker screen's Intent (action CHOOSE_ACCOUNT); it answers with AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return new Intent(ACTION_CHOOSE_ACCOUNT)
                .putExtra("selectedAccount", selectedAccount)
                .putParcelableArrayListExtra("allowableAccounts", allowableAccounts)
                .putExtra("allowableAccountTypes", allowableAccountTypes)
                .putExtra("alwaysPromptForAccount", alwaysPromptForAccount)
                .putExtra("descriptionTextOverride", descriptionOverrideText)
                .putExtra("authTokenType", addAccountAuthTokenType)
                .putExtra("addAccountRequiredFeatures", addAccountRequiredFeatures)
                .putExtra("addAccountOptions", addAccountOptions);
    }
}
