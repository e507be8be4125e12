/*
 * Stand-in for Google Play services' GoogleAuthUtil (getToken only): issues a new random OAuth
 * access token for a signed-in account of the stand-in GoogleSignIn.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope) throws IOException {
        if (account == null || !account.equals(GoogleSignIn.signedInAccount())) {
            throw new IOException("Account not signed in");
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
