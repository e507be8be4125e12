/*
 * Keeps small pieces of state in one private preferences file and offers stateless device and
 * format helpers. Each public get/save pair goes through the private prefs, getString/saveString
 * or getBoolean/saveBoolean helpers, so every stored value shares that file, and absent values
 * read as "" or false. getDeviceId is the one reader that also writes: it creates and saves the id
 * on its first call. The hash and address helpers keep no state and return "" on failure instead
 * of throwing.
 */
package com.game.gsdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.game.gapi.entity.AccountRequestEntity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;

/**
 * Helpers shared by the SDK's screens: the values kept on the device between runs (stored in
 * SharedPreferences under GameConstant's SHARED_PREF_* keys), hashes and signatures, device
 * details, sizes and the plain confirm dialog.
 */
public class GameUtils {
    /**
     * Every stored value lives under this name, so renaming it leaves an installed app reading ""
     * and false for all of them.
     */
    private static final String PREF_NAME = "game_sdk";
    /**
     * 56 characters: letters and digits without 0, 1, I, O, l and o.
     */
    private static final String PASS_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static SharedPreferences prefs(Context context) {
        // The application context makes a call from any Activity or Dialog reach the same file;
        // MODE_PRIVATE keeps it to this app.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // A missing key reads as "", so a caller can't tell a value never saved from an empty one.
        return prefs(context).getString(key, "");
    }

    private static void saveString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // get right after a save already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key) {
        // A missing key reads as false, as every flag does on a fresh install.
        return prefs(context).getBoolean(key, false);
    }

    private static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getUsername(Context context) {
        return getString(context, GameConstant.SHARED_PREF_USERNAME);
    }

    public static void saveUsername(Context context, String username) {
        saveString(context, GameConstant.SHARED_PREF_USERNAME, username);
    }

    public static String getAccessToken(Context context) {
        return getString(context, GameConstant.SHARED_PREF_ACCESS_TOKEN);
    }

    public static void saveAccessToken(Context context, String accessToken) {
        saveString(context, GameConstant.SHARED_PREF_ACCESS_TOKEN, accessToken);
    }

    public static String getTokenFirebase(Context context) {
        return getString(context, GameConstant.SHARED_PREF_TOKEN_FIREBASE);
    }

    public static void saveTokenFirebase(Context context, String token) {
        saveString(context, GameConstant.SHARED_PREF_TOKEN_FIREBASE, token);
    }

    /**
     * A null id (no advertising id on the device) removes the stored one, so it reads as "".
     */
    public static String getADSID(Context context) {
        return getString(context, GameConstant.SHARED_PREF_ADS_ID);
    }

    public static void saveADSID(Context context, String adsId) {
        saveString(context, GameConstant.SHARED_PREF_ADS_ID, adsId);
    }

    public static boolean getFlagGuest(Context context) {
        return getBoolean(context, GameConstant.SHARED_PREF_FLAG_GUEST);
    }

    public static void saveFlagGuest(Context context, boolean flag) {
        saveBoolean(context, GameConstant.SHARED_PREF_FLAG_GUEST, flag);
    }

    public static boolean getFlagActive(Context context) {
        return getBoolean(context, GameConstant.SHARED_PREF_FLAG_ACTIVE);
    }

    public static void saveFlagActive(Context context, boolean flag) {
        saveBoolean(context, GameConstant.SHARED_PREF_FLAG_ACTIVE, flag);
    }

    public static void saveFlagOpenId(Context context, boolean flag) {
        saveBoolean(context, GameConstant.SHARED_PREF_FLAG_OPENID, flag);
    }

    public static boolean getFlagInstalled(Context context) {
        return getBoolean(context, GameConstant.SHARED_PREF_HAS_REPORT_INSTALL);
    }

    public static void saveFlagInstalled(Context context, boolean flag) {
        saveBoolean(context, GameConstant.SHARED_PREF_HAS_REPORT_INSTALL, flag);
    }

    /**
     * The device's Android id, or a random id where it has none; kept on first use so the device
     * keeps one id (it is also the guest account's name).
     */
    public static String getDeviceId(Context context) {
        // Lookup order is the stored id, then the device's ANDROID_ID, then a random UUID with its
        // four dashes removed, which turns 36 characters into 32 hex. Whichever is found on the
        // first call is saved, so later calls return it even if ANDROID_ID changes.
        String deviceId = getString(context, GameConstant.SHARE_PREF_DEVICEID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
            saveString(context, GameConstant.SHARE_PREF_DEVICEID, deviceId);
        }
        return deviceId;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Each byte is masked to 0..255 and printed as two hex digits, so -1 becomes ff and 10
            // becomes 0a; the 16 digest bytes give 32 characters.
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null text throws inside the try and lands here as well, so it also gives "".
            return "";
        }
    }

    /**
     * The signature of an account request for this user with this app's client id and secret
     * key, by the gateway's rule for account requests (AccountRequestEntity).
     */
    public static String getSignatureMD5(Context context, String username) {
        // No password is set, so the signature depends only on the user name, client id and secret
        // key. DialogLoginID and DialogLinkID send it as their Signature.
        AccountRequestEntity account = new AccountRequestEntity();
        account.userName = username;
        account.clientID = GameConstant.client_id;
        account.secrectKey = GameConstant.secretkey;
        return account.getProfileSign();
    }

    /**
     * Base64 SHA-1 of the app's first signing certificate, "" when none can be read.
     */
    public static String getHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // The loop returns on its first pass, so only the first certificate counts; a null or
            // empty array gives "".
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // "SHA" is SHA-1: its 20 bytes become 28 Base64 characters, with NO_WRAP
                    // adding no line break.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
            }
        } catch (Exception e) {
            Log.d(GameConstant.SDK_TAG, "getHashKey: " + e);
        }
        return "";
    }

    /**
     * A random 12-character password, for accounts whose owner signs in another way (guest,
     * Facebook, Google).
     */
    public static String getRandomPass() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            // nextInt over the 56-character alphabet picks each of the 12 characters uniformly.
            sb.append(PASS_CHARS.charAt(random.nextInt(PASS_CHARS.length())));
        }
        return sb.toString();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test ignores case. A model that already starts with the maker's name is
        // returned alone; any other is joined after the maker with a space.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The Wi-Fi interface's hardware address as "aa:bb:..", "" when there is none.
     */
    public static String getMacAddr() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0 counts, in any case. The first such interface
                // decides, and having none gives "".
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) sb.append(':');
                    // Bytes become two-digit lower-case hex joined by colons, so a 6-byte address
                    // gives 17 characters.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            Log.d(GameConstant.SDK_TAG, "getMacAddr: " + e);
        }
        return "";
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped. The first IPv4 address found,
                // in enumeration order, is returned, and IPv6 addresses are passed over.
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.d(GameConstant.SDK_TAG, "getLocalIpAddress: " + e);
        }
        return "";
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi/160, so 10dp at densityDpi 480 is 30.0 px. The result stays a
        // float, and callers such as PaymentScreen truncate it with (int).
        return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    public static int pxFromDp(Context context, float dp) {
        // Uses the density factor and truncates, so 10dp at density 2.625 is 26.25, giving 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        // The masked size values rise from small to extra-large, so both large and extra-large
        // screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * A message with one OK button that only closes it.
     */
    public static void showConfirmDialog(Context context, String title, String msg) {
        // The context must be able to show a window, such as an Activity; an AlertDialog built on
        // the application context can't be shown.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
