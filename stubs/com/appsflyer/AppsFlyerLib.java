/*
 * Stand-in for the attribution SDK's AppsFlyerLib (the members GTrackingManager calls). It keeps
 * the dev key and the customer user id and, instead of sending, writes each event it is given to
 * the log once started.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String devKey;
    private String customerUserId;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        return this;
    }

    public void start(Context context) {
        started = devKey != null;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!started) {
            Log.d("AppsFlyer", "not started, dropped: " + eventName);
            return;
        }
        Log.d("AppsFlyer", eventName + " user=" + customerUserId + " " + eventValues);
    }
}
