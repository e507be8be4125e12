/*
 * Gathers device identifiers and network details into static fields and exposes them through
 * getters that return "" instead of null. init must be called first with a Context. It caches the
 * locale country and language, the Android ID, an IMEI chosen by initIMEI, and the Wi-Fi IP and
 * MAC, and keeps the context for the operator and network-type queries. Model, OS and ad id are
 * read live on each call rather than cached.
 */
package us.brivitra.fix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.lang.reflect.Method;
import java.util.Locale;

public class MyDevice {
    private static String LOG_TAG = "MyDevice";
    /**
     * Written only by init; getOpertorCode and getNetworkType dereference it, so they throw if
     * init never ran.
     */
    private static Context s_context = null;
    private static String s_country = null;
    private static String s_language = null;
    private static String s_imei = null;
    private static String s_uniqueId = null;
    private static String s_ip = null;
    private static String s_mac = null;

    // Call Init() before using all the interface
    public static void init(Context context) {
        s_context = context;
        s_country = Locale.getDefault().getCountry();
        s_language = Locale.getDefault().getLanguage();
        s_uniqueId = Settings.Secure.getString(s_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        s_imei = initIMEI(context);
        Settings.System.getString(s_context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The WifiManager is taken from the application context rather than the passed context.
        WifiManager wifimanage = (WifiManager) s_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);//获取wifi服务
        s_ip = Formatter.formatIpAddress(wifimanage.getConnectionInfo().getIpAddress());//取得ip地址
        s_mac = wifimanage.getConnectionInfo().getMacAddress();
    }

    public static String getDeviceId() {
        if (s_uniqueId != null && s_uniqueId.length() > 0) {
            return s_uniqueId;
        }
        return "";
    }

    public static String getModel() {
        if (Build.MODEL == null) {
            return "";
        }

        return Build.MODEL;
    }


    public static String getOS() {
        if (Build.VERSION.RELEASE == null) {
            return "";
        }

        // Prefixes "android" with no separator, so release "13" gives "android13".
        return "android" + Build.VERSION.RELEASE;
    }

    public static String getCountry() {
        if (s_country == null) {
            return "";
        }

        return s_country;
    }

    public static String getLanguage() {
        if (s_language == null) {
            return "";
        }

        return s_language;
    }

    public static String getIMEI() {

        if (s_imei == null) {
            return "";
        }

        return s_imei;
    }

    /**
     * Calls getImei(slot) by reflection for slots 0 and 1. Any exception, such as the method being
     * absent or access being refused, gives "". When both ids are present the lexicographically
     * smaller one is kept, so "3582" and "3571" give "3571".
     */
    public static String initIMEI(Context context) {
        String deviceId1 = "", deviceId2 = "", deviceId = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method method = tm.getClass().getMethod("getImei", int.class);
            deviceId1 = (String) method.invoke(tm, 0);
            deviceId2 = (String) method.invoke(tm, 1);
            if (TextUtils.isEmpty(deviceId2)) {
                deviceId = deviceId1;
            } else {
                if (!TextUtils.isEmpty(deviceId1)) {
                    int min_i = deviceId1.compareTo(deviceId2);//如果有两个IMEI，那么取较小的一个作为用户的deviceid
                    deviceId = (min_i > 0) ? deviceId2 : deviceId1;
                }
            }
        } catch (Exception e) {
            deviceId = "";
        }
        return deviceId;
    }


    public static String getIp() {
        if (s_ip == null) {
            return "";
        }
        return s_ip;
    }

    public static String getMac() {
        if (s_mac == null) {
            return "";
        }
        return s_mac;
    }

    public static String getOpertorCode() {
        TelephonyManager tm = (TelephonyManager) s_context.getSystemService(Context.TELEPHONY_SERVICE);
        String strOpertorCode = tm.getSimOperator();
        if (strOpertorCode == null) {
            return "";
        }

        return strOpertorCode;
    }

    /**
     * Any active network that is not TYPE_WIFI, ethernet included, is reported as "mobile"; no
     * active network gives "".
     */
    public static String getNetworkType() {
        String netType = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) s_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "wifi";
        } else {
            netType = "mobile";
        }

        return netType;
    }

    /**
     * Not cached here: each call asks AdvertisingIdClient for the current value.
     */
    public static String getIdfa() {
        return AdvertisingIdClient.getAdId();
    }



    /**
     * Unlike init, this takes the Wi-Fi service from the given context directly and turns any
     * exception into "".
     */
    public static String getLocalIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int wifiIpAddress = wifiManager.getConnectionInfo().getIpAddress();
            return int2ip(wifiIpAddress);
        } catch (Exception ex) {
            return "";
        }
    }


    /**
     * The int holds the address with the first octet in its low byte, so octets are taken from bit
     * 0 upward. Masking with 0xFF removes the sign bits that >> copies in. For example, 0x0100A8C0
     * gives 192.168.0.1.
     */
    private static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }
}
