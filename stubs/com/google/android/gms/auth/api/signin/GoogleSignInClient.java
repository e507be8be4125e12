/*
 * Stand-in for Google Sign-In's GoogleSignInClient. silentSignIn signs in the device's Google
 * account (GoogleSignIn.deviceAccount) without a chooser; signOut signs it out.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        String email = GoogleSignIn.deviceAccount();
        GoogleSignInAccount account = new GoogleSignInAccount(options.email ? email : null, email.substring(0, email.indexOf('@')));
        GoogleSignIn.setSignedIn(account.getAccount());
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(null);
        return Tasks.forResult(null);
    }
}
