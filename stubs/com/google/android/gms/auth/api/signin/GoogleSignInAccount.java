/*
 * Stand-in for Google Sign-In's GoogleSignInAccount.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /** null unless the options asked for the e-mail, as with the real client. */
    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Account getAccount() {
        return new Account(GoogleSignIn.deviceAccount(), "com.google");
    }
}
