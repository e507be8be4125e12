/*
 * Stand-in for the Facebook Android SDK's GraphRequest (the "me" request only). It answers from
 * the stand-in's own account: the account the current token was issued for, with the fields asked
 * for (id, name, email, token_for_business); any other or a logged-out token gets an error.
 * Callbacks run on the main thread, as the real SDK's do.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Looks up at once on the caller's thread and posts only the callback, while the SDK requests
     * off the main thread and returns a task.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        String token = accessToken != null ? accessToken.getToken() : parameters.getString("access_token");
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (token == null || current == null || !token.equals(current.getToken())) {
            // Gives code 401, while Graph reports a bad token with code 190.
            return new GraphResponse(null, new FacebookRequestError(401, "Invalid access token"));
        }
        try {
            String email = current.getUserId();
            JSONObject me = new JSONObject();
            String fields = parameters.getString("fields", "id,name");
            for (String field : fields.split(",")) {
                switch (field.trim()) {
                    case "id":
                        // Derived from the account's e-mail as the SHA-256 value's last 15 decimal
                        // digits, so an account keeps one id across every token.
                        me.put("id", new BigInteger(1, hash("id:" + email)).mod(BigInteger.TEN.pow(15)).toString());
                        break;
                    case "name":
                        me.put("name", email.substring(0, email.indexOf('@')));
                        break;
                    case "email":
                        me.put("email", email);
                        break;
                    case "token_for_business":
                        me.put("token_for_business", new BigInteger(1, hash("business:" + email)).toString(16));
                        break;
                    default:
                        break;
                }
            }
            return new GraphResponse(me, null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(500, e.toString()));
        }
    }

    private static byte[] hash(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
