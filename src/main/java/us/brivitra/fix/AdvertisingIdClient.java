/*
 * Fetches the Google advertising id once on a background thread and caches it in a static field
 * that getAdId reads without blocking. Until the lookup finishes, or if it fails or returns no id,
 * readers get the initial empty string.
 */
package us.brivitra.fix;

import android.content.Context;

import us.brivitra.utils.LogUtil;

/**
 * Keeps the device's advertising id, looked up once through Google's client off the UI thread.
 */
public class AdvertisingIdClient {
    private static final String TAG = "AdvertisingIdClient";
    /**
     * volatile so the value written by the worker thread is visible to callers on other threads.
     */
    private static volatile String adId = "";

    public static void initAdId(final Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info =
                            com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    if (info != null && info.getId() != null) {
                        adId = info.getId();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "initAdId", e);
                }
            }
        }.start();
    }

    // 未取得时为 ""
    public static String getAdId() {
        return adId;
    }
}
