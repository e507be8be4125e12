/*
 * Stand-in for the Facebook Android SDK's LoginManager. logIn signs in the device's Facebook
 * account (the e-mail in the system property facebook.account) at once, without a login screen:
 * it issues a new random token for it, makes it current and hands the result to the registered
 * callback on the main thread. logOut drops the current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                FacebookSdk.getApplicationId(), System.getProperty("facebook.account", "fbplayer@localhost"));
        AccessToken.setCurrentAccessToken(token);
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
