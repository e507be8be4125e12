/*
 * Stand-in for Google Sign-In's GoogleSignIn. The device's Google account is the e-mail in the
 * system property google.account; the stand-in keeps which account is signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.content.Context;

public final class GoogleSignIn {
    private static volatile Account signedIn;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    static String deviceAccount() {
        return System.getProperty("google.account", "ggplayer@localhost");
    }

    /** The account signed in now, or null; read by the stand-in GoogleAuthUtil. */
    public static Account signedInAccount() {
        return signedIn;
    }

    static void setSignedIn(Account account) {
        signedIn = account;
    }
}
