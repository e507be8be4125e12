package com.game.gsdk.screen.payment;

import android.app.Activity;

import com.game.gapi.LanguageManager;
import com.game.gsdk.utils.GameConstant;

/**
 * The payment side's start, made by GosuSDK once the SDK's init has succeeded and its language is
 * set: from then on the payment texts are read through this Activity.
 */
public class Pay {
    private volatile static Pay instance = null;

    private Pay() {
    }

    public static Pay getInstance(Activity activity) {
        if (instance == null) {
            synchronized (Pay.class) {
                if (instance == null) {
                    instance = new Pay();
                }
            }
        }
        LanguageManager.getInstance().setLanguage(activity, GameConstant.sdk_language);
        return instance;
    }
}
