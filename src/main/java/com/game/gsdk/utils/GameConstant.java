/*
 * Holds settings shared across the whole process as public static fields, which the SDK reads and
 * writes directly instead of passing values between calls. GosuSDK fills client_id, sdk_signature,
 * af_dev_key and sdk_language during initialization. Its payment, deletion and logging calls later
 * read username, response_userid, secretkey, partner_id, game_id and similar values from here. The
 * fields have no synchronization, and all but the SHARED_PREF keys can be reassigned. Each value
 * is only as current as its last assignment, so initialization must run before anything reads it.
 */
package com.game.gsdk.utils;

import java.util.List;

public class GameConstant {
    public static String SDK_TAG = "SDK_TAG";

    public static int sizeWight = 0;
    public static int sizeHeight = 0;
    public static String email = "";
    public static String otp = "";
    public static int otp_type = 1;
    public static String game_id = "";
    public static String iap_base64 = "";
    /**
     * Empty until GosuSDK initialization copies in the client id from DataManager's config; it is
     * then sent with the init, payment, deletion and log calls.
     */
    public static String client_id = "";
    public static String partner_id = "";
    public static String service_id = "";
    public static String service_key = "";
    public static String sender_id = "";

    public static String id_play_now_en = "_guest";

    public static String topupwallet = "";
    public static String policypage = "";
    public static String termpage = "";
    /**
     * Read when payment and account-deletion requests are built and as the user in IAP log
     * entries, so it must hold the signed-in user before showIAP or deleteAccount runs.
     */
    public static String username = "";
    public static String channel = "google";
    public static String enviroment = "";
    public static String secretkey = "";

    public static String response_userid = "";
    public static boolean isGuest = false;
    public static boolean isOpenId = false;

    public static String defined_submit = "submit";
    public static String defined_censorship = "censorship";

    public static String platform = "android";
    public static String currencyUnit = "VND";
    /**
     * Null until something assigns it, unlike the string fields, which start as empty strings.
     */
    public static List<String> iap_product_ids;

    public static String faceapp_id = "";
    public static String ggservice_email = "";

    public static boolean fbAllow =false;

    public static String color_bg = "#DEFFFFFF";
    public static String color_white = "#FFFFFF";
    public static String color_black = "#222222";
    public static String color_gray = "#686868";
    public static String color_yellow = "#d79015";
    public static String color_facebook = "#3a5b9b";
    public static String color_google = "#4285f4";

    public static String color_border = "#55222222";

    /**
     * Event names passed as the second argument of NetworkManager.sdkLog; GosuSDK logs with
     * iapUIShow, iapAppError and iapVerifyError.
     */
    public static String sdkInitDataError = "SDKINIT_RESPONSE_DATA_ERROR";
    public static String iapAppError = "IAP_APP_ERROR";
    public static String iapInitError = "IAP_INIT_ERROR";
    public static String iapUIShow = "IAP_UI_SHOW";
    public static String iapUIW = "IAP_UI_W";
    public static String iapUICancelled = "IAP_UI_CANCELLED";
    public static String iapUIInApp = "IAP_UI_InAppPurchase";
    public static String iapVerifyError = "IAP_VERIFY_ERROR";
    public static String getProfileError = "GETPROFILE_SERVER_ERROR";
    public static String fbLoginErrorNullInfo = "FB_NULL_Info";
    public static String fbLoginErrorNullToken = "FB_NULL_TOKEN";


    /**
     * These keys are the only final fields in the class; every other field can be reassigned at
     * runtime.
     */
    public final static String SHARED_PREF_USERNAME = "username";
    public final static String SHARED_PREF_ACCESS_TOKEN = "gs_access_token";
    public final static String SHARED_PREF_ADS_ID = "ads_id";
    public final static String SHARED_PREF_HAS_REPORT_INSTALL = "report_install";
    public final static String SHARED_PREF_TOKEN_FIREBASE = "token_firebase";
    public final static String SHARED_PREF_FLAG_ACTIVE = "flag_active";
    public final static String SHARED_PREF_FLAG_GUEST = "flag_guest";
    public final static String SHARED_PREF_FLAG_OPENID = "flag_open_id";
    public final static String SHARE_PREF_DEVICEID = "device_id";

    public static int SIGNIN_GG_RQ_CODE = 103;
    public static String sdk_version = "1.0.4";
    public static String sdk_signature = "";
    public static String PriceType = "";
    /**
     * Empty until setLanguage stores the normalized code, which is one of vi, en, tw, th or km.
     */
    public static String sdk_language = "";
    /**
     * Replaced during initialization by GosuSDK.afDevKey(), which returns this same literal.
     */
    public static String af_dev_key = "YOUR_APPSFLYER_DEV_KEY";

}
