package com.game.gsdk.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SDK's settings that ship with the app, the JSON asset CONFIG_ASSET.
 */
public class DataManager {
    public static final String CONFIG_ASSET = "gsdk_config.json";

    /**
     * The settings as the asset holds them; a missing or unreadable asset gives empty settings.
     */
    public static DataConfig getDataConfig(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(CONFIG_ASSET), StandardCharsets.UTF_8)) {
            DataConfig config = new Gson().fromJson(reader, DataConfig.class);
            if (config != null) return config;
        } catch (Exception e) {
            Log.d(GameConstant.SDK_TAG, "getDataConfig: " + e);
        }
        return new DataConfig();
    }

    public static class DataConfig {
        private String client_id = "";

        public String getClient_id() {
            return client_id;
        }
    }
}
