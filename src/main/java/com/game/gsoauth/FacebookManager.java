package com.game.gsoauth;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook sign-in for the sign-in chooser: logs in through the Facebook SDK, then reads the
 * user's profile (id, name, email, token_for_business) through the Graph API.
 */
public class FacebookManager {
    private static final String PROFILE_FIELDS = "id,name,email,token_for_business,ids_for_business";
    private static FacebookManager instance = null;

    private Activity mActivity;
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public interface iLoginResult {
        /**
         * data is the profile, or null when it could not be read.
         */
        void onSuccess(String token, JSONObject data);

        void onFail(int code, String message);

        void onCancelled();
    }

    public static FacebookManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new FacebookManager();
        }
        instance.mActivity = activity;
        return instance;
    }

    public FacebookManager setApplicationId(String applicationId) {
        FacebookSdk.setApplicationId(applicationId);
        return this;
    }

    /**
     * After a login the profile is read with the new token; a profile that can't be read still
     * reports onSuccess, with null data, so the caller can retry with requestMeByApi.
     */
    public void signIn(final iLoginResult result) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();
                requestMe(accessToken, accessToken.getToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        result.onSuccess(accessToken.getToken(), object);
                    }
                });
            }

            @Override
            public void onCancel() {
                result.onCancelled();
            }

            @Override
            public void onError(FacebookException error) {
                result.onFail(-1, error.getMessage());
            }
        });
        LoginManager.getInstance().logIn(mActivity, Arrays.asList("public_profile", "email"));
    }

    /**
     * Reads the profile of the user the token belongs to; a Graph error reports onFail.
     */
    public void requestMeByApi(final String token, final iLoginResult result) {
        requestMe(null, token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() != null) {
                    result.onFail(response.getError().getErrorCode(), response.getError().getErrorMessage());
                } else {
                    result.onSuccess(token, object);
                }
            }
        });
    }

    private void requestMe(AccessToken accessToken, String token, GraphRequest.GraphJSONObjectCallback callback) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, callback);
        Bundle parameters = new Bundle();
        parameters.putString("fields", PROFILE_FIELDS);
        parameters.putString("access_token", token);
        request.setParameters(parameters);
        request.executeAsync();
    }
}
