/*
 * Signs the user in with Google and hands back an OAuth access token together with the account's
 * email and display name. getInstance keeps one shared manager and rebinds it to the latest
 * activity. signIn captures that activity, asks Google Sign-In for the account without showing UI,
 * fetches the token on a worker thread, and posts the result back to the UI thread through the
 * callback.
 */
package com.game.gsoauth;

import android.accounts.Account;
import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in for the sign-in chooser: signs in the device's Google account through Google
 * Sign-In (no activity result is needed), then gets an OAuth access token for it.
 */
public class GoogleManager {
    /**
     * Scope string passed to GoogleAuthUtil.getToken, written in its "oauth2:" prefix plus
     * space-separated scopes form.
     */
    private static final String SCOPE = "oauth2:email profile";
    private static GoogleManager instance = null;

    private Activity mActivity;

    public interface iLoginResult {
        void onSuccess(String accessToken, String email, String fullName);

        void onFail(int code, String message);
    }

    public static GoogleManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new GoogleManager();
        }
        // Each call replaces the bound activity, so signIn uses whichever activity asked last. The
        // instance is created lazily and without locking.
        instance.mActivity = activity;
        return instance;
    }

    /**
     * Both results arrive on the UI thread.
     */
    public void signIn(final iLoginResult result) {
        // Copied into a final local so the callbacks keep this call's activity, even if
        // getInstance rebinds the singleton before they run.
        final Activity activity = mActivity;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignIn.getClient(activity, gso).silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    // Only ApiException carries a status code; any other failure reports -1.
                    // String.valueOf also copes with a null exception.
                    int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                    result.onFail(code, String.valueOf(e));
                    return;
                }
                final GoogleSignInAccount account = task.getResult();
                // getToken blocks on the network, so it runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Account googleAccount = account.getAccount();
                            // Blocking network call. Any exception it throws, including a null
                            // account or a refused grant, is caught below and reported as
                            // onFail(-1, text).
                            final String token = GoogleAuthUtil.getToken(activity, googleAccount, SCOPE);
                            // Delivery hops back to the UI thread so listeners can touch views.
                            // The worker thread ends after posting.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    result.onSuccess(token, account.getEmail(), account.getDisplayName());
                                }
                            });
                        } catch (final Exception e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    result.onFail(-1, e.toString());
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }
}
