/*
 * Sends named analytics events with key-value maps to AppsFlyer. One lazily created instance holds
 * the application context set by init. Every public method builds its map and passes it through
 * track, which logs and drops the event while init has not run. trackingSignIn also sets the
 * customer user id before logging its event.
 */
package com.game.gstracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.game.gsdk.utils.GameConstant;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands the SDK's and the game's events, with their values, to the attribution SDK, which is
 * started in init with GameConstant.af_dev_key. Events before init are only logged.
 */
public class GTrackingManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile GTrackingManager instance = null;
    private Context mContext;

    public static GTrackingManager getInstance() {
        if (instance == null) {
            synchronized (GTrackingManager.class) {
                if (instance == null) {
                    instance = new GTrackingManager();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        // The application context, not the activity, is kept so the long-lived singleton does not
        // hold on to an activity. Its being non-null is also the "initialized" test in track.
        mContext = activity.getApplicationContext();
        // init must come before start. The null argument registers no conversion listener.
        AppsFlyerLib.getInstance().init(GameConstant.af_dev_key, null, mContext);
        AppsFlyerLib.getInstance().start(mContext);
    }

    public void trackingShowSignInSDK() {
        track("sdk_show_sign_in", new HashMap<String, Object>());
    }

    public void trackingSignIn(String userId, String username, String loginType) {
        // The customer id is set before the event, so this event and later ones carry the user's
        // id.
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        Map<String, Object> values = new HashMap<>();
        values.put("user_id", userId);
        values.put("username", username);
        values.put("login_type", loginType);
        track("sdk_sign_in", values);
    }

    public void verifyLogin() {
        Map<String, Object> values = new HashMap<>();
        // Read from the shared GameConstant.response_userid at call time, so that field must
        // already hold the verified id.
        values.put("user_id", GameConstant.response_userid);
        track("sdk_login_verified", values);
    }

    public void checkout(String orderID, String productID, String amount, String currencyUnit, String customerId) {
        Map<String, Object> values = new HashMap<>();
        values.put("order_id", orderID);
        values.put("product_id", productID);
        values.put("amount", amount);
        values.put("currency", currencyUnit);
        values.put("customer_id", customerId);
        track("sdk_checkout", values);
    }

    public void purchase(String orderID, String transactionId, String productID, String amount, String currencyUnit, String customerId) {
        Map<String, Object> values = new HashMap<>();
        values.put("order_id", orderID);
        values.put("transaction_id", transactionId);
        values.put("product_id", productID);
        // Here the amount is sent under "revenue", while checkout sends it under "amount".
        values.put("revenue", amount);
        values.put("currency", currencyUnit);
        values.put("customer_id", customerId);
        track("sdk_purchase", values);
    }

    public void trackingStartTrial() {
        track("start_trial", new HashMap<String, Object>());
    }

    public void trackingTutorialCompleted() {
        track("tutorial_completion", new HashMap<String, Object>());
    }

    public void doneNRU(String serverId, String roleId, String roleName) {
        Map<String, Object> values = new HashMap<>();
        values.put("server_id", serverId);
        values.put("role_id", roleId);
        values.put("role_name", roleName);
        track("new_role", values);
    }

    /**
     * The values are the keys of the JSON object json; text that is not a JSON object is sent as
     * the one value "content".
     */
    public void trackingEvent(String name, String json) {
        Map<String, Object> values = new HashMap<>();
        try {
            // Example: '{"level":3,"mode":"pvp"}' gives level=3 and mode="pvp", and each value
            // keeps its JSON type. Text such as "boss" fails to parse and becomes content="boss".
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, object.get(key));
            }
        } catch (Exception e) {
            values.put("content", json);
        }
        track(name, values);
    }

    private void track(String name, Map<String, Object> values) {
        // mContext stays null until init, so earlier events are logged and lost, not queued.
        if (mContext == null) {
            Log.d(GameConstant.SDK_TAG, "tracking before init: " + name);
            return;
        }
        AppsFlyerLib.getInstance().logEvent(mContext, name, values);
    }
}
