/*
 * Acts as the single entry point a game uses for sign-in, logout, in-app purchase, language
 * switching and account deletion. initSdk or onlyInitSdk must run first. It stores the Activity,
 * applies the device language and fills GameConstant, then asks the server to initialize. Only
 * when that succeeds does it start init logging, set up Pay and, for initSdk, open the sign-in
 * dialog. Later calls read identifiers back from GameConstant and the stored Activity. They report
 * outcomes through the IGameOauthListener given to setOauthListener or the IGamePaymentListener
 * passed to showIAP.
 */
package com.game.gsdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.game.gapi.NetworkManager;
import com.game.gapi.entity.AccountRequestEntity;
import com.game.gapi.interfaces.iPaymentListener;
import com.game.gapi.interfaces.iRequestCallbackListener;
import com.game.gapi.payment.PaymentManager;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.inteface.IGamePaymentListener;
import com.game.gsdk.object.GameItemIAPObject;
import com.game.gsdk.screen.oauth.DialogMain;
import com.game.gsdk.screen.oauth.DialogUtils;
import com.game.gsdk.screen.payment.Pay;
import com.game.gsdk.screen.payment.PaymentScreen;
import com.game.gstracking.GTrackingManager;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.json.JSONObject;

public class GosuSDK {
    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully
     * constructed object.
     */
    private volatile static GosuSDK instance = null;

    /**
     * Created by the first showSignIn and reused after that; logout and onActivityResult do
     * nothing with it while it is still null.
     */
    private DialogMain mDialogMain = null;
    public static String ADSID = "";
    public static String TokenFirebase = "";
    /**
     * Country code of the Activity's locale, captured during initialization.
     */
    public static String NationalID = "";
    /**
     * Set by initSdk or onlyInitSdk; showSignIn, showIAP, setLanguage and deleteAccount
     * dereference it, so calling them before initialization throws NullPointerException.
     */
    public Activity activity;

    /**
     * The first null check skips the lock once the instance exists, and the second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static GosuSDK getInstance() {
        if (instance == null) {
            synchronized (GosuSDK.class) {
                if (instance == null) {
                    instance = new GosuSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Default listener that only writes to the log, so login, logout, error and delete events
     * reach the game only after setOauthListener replaces it.
     */
    IGameOauthListener _oauthListener = new IGameOauthListener() {


        @Override
        public void onLoginSuccess(String userId, String username, String accessToken) {
            Log.d("OAuth:onLoginSuccess", username);
        }

        @Override
        public void onLogout() {
            Log.d("OAuth:onLogout", "OK");
        }

        @Override
        public void onError() {
            Log.d("OAuth:onLogout", "OK");
        }

        @Override
        public void onDeleteAccount(String status) {
            Log.d("OAuth:onDeleteAccount", "status");
        }
    };

    /**
     * Call this before showSignIn: DialogMain receives the listener object when it is constructed,
     * so a later replacement reaches the logout, delete and init-error paths here but not an
     * existing dialog.
     */
    public void setOauthListener(IGameOauthListener mListener) {
        _oauthListener = mListener;
    }

    public static boolean LOG_TAG = true;

    public GosuSDK() {

    }

    public void initSdk(Activity activity) {//gọi init và show signIn
        initSdkAndShowSign(activity, true);

    }

    public void onlyInitSdk(Activity activity) {//chỉ gọi init
        initSdkAndShowSign(activity, false);
    }

    /**
     * Order matters here: activity must be stored before setDefaultLanguage reads its resources,
     * and client_id must be loaded before callInitSdk sends it. setDefaultLanguage runs on the
     * singleton, which is this object only when the caller went through getInstance().
     */
    private void initSdkAndShowSign(final Activity activity, final boolean isShowSignIn) {
        this.activity = activity;

        GosuSDK.getInstance().setDefaultLanguage();

        //Config ClientID from app constant
        GameConstant.client_id = DataManager.getDataConfig(activity).getClient_id();
        GameConstant.af_dev_key  = GosuSDK.afDevKey();

        GameConstant.sdk_signature = GameUtils.getHashKey(activity);
        NationalID =  activity.getResources().getConfiguration().locale.getCountry();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        GTrackingManager.getInstance().init(activity);

        // The remaining setup waits for the server's init reply; on failure only onError is
        // raised, so Pay is not set up and no sign-in dialog appears.
        DialogUtils.callInitSdk(activity, GameConstant.client_id, new DialogUtils.OnCallbackInitListener() {
            @Override
            public void onCallbackSuccessful() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.callInitLog(activity);
                    }
                });

                // Re-applies whatever sdk_language holds once init succeeds; the check skips null,
                // which setLanguage would dereference, and empty, which it would replace with a
                // default.
                if (GameConstant.sdk_language!=null&&GameConstant.sdk_language.length()>0){
                    GosuSDK.getInstance().setLanguage(GameConstant.sdk_language);
                }
                Pay.getInstance(activity);
                //đã gọi hàm initSkd or onlyInitSdk
                if (isShowSignIn) {
                    showSignIn();
                }
            }

            @Override
            public void onCallbackError(int code, String msg) {
                _oauthListener.onError();
            }
        });
    }

    /**
     * Requires initialization first. The dialog is built and shown in a runnable posted to the UI
     * thread, and repeated calls reuse the same instance.
     */
    public void showSignIn() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialogMain == null) {
                    mDialogMain = new DialogMain(activity, _oauthListener);
                }
                mDialogMain.showDialog();
            }
        });
    }

    /**
     * On success the game's listener is notified first, then GameCommont.iGosuOauthListener if one
     * is set. After that, the sign-in dialog is shown again if it was ever created.
     */
    public void logout() {
        DialogUtils.callLogout(activity, new DialogUtils.OnCallbackListener() {
            @Override
            public void onCallbackSuccessful() {
                _oauthListener.onLogout(); // for client
                if (GameCommont.iGosuOauthListener != null) { // for app
                    GameCommont.iGosuOauthListener.onLogout();
                }
                if (mDialogMain != null) {
                    mDialogMain.showDialog();
                }
            }
        });
    }

    /**
     * Forces landscape, copies the item and global session values into a new PaymentManager and
     * starts it. Later outcomes arrive through the iPaymentListener below. An exception while
     * building or starting the purchase becomes onPaymentError with its message, which can be
     * null.
     */
    public void showIAP(final GameItemIAPObject iapItem, final IGamePaymentListener iGosuPaymentListener) {
        final String nationalId = activity.getResources().getConfiguration().locale.getCountry();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        try {
           PaymentManager paymentManager = PaymentManager.create();

            paymentManager.clientID = GameConstant.client_id; //clientid
            paymentManager.partnerID = GameConstant.partner_id;
            paymentManager.deviceID = GameUtils.getDeviceId(activity);
            paymentManager.userName = GameConstant.username; // cần check login thành công mới được gọi
            paymentManager.customerId = GameConstant.response_userid; // cần check login thành công mới được gọi

            paymentManager.nationalId = nationalId;
            paymentManager.roleId = iapItem.getmRoleId();
            paymentManager.gameId = GameConstant.game_id;
            paymentManager.serverId = iapItem.getmServerId();
            paymentManager.currencyUnit = GameConstant.currencyUnit;
            paymentManager.channelID = GameConstant.channel;
            paymentManager.productID = iapItem.getmProductID();
            paymentManager.productName = iapItem.getmProductName();
            paymentManager.amount = iapItem.getmAmount();
            paymentManager.packageName = activity.getApplicationContext().getPackageName();
            paymentManager.platform = GameConstant.platform;
            paymentManager.extraInfo = iapItem.getmExtraInfo();
            paymentManager.accessToken = GameUtils.getAccessToken(activity); // cần check login thành công mới được gọi
            paymentManager.orderID = iapItem.getmOrderId();
            paymentManager.secrectKey = GameConstant.secretkey;
            paymentManager.serviceEmail = GameConstant.ggservice_email;

            paymentManager.showIAP(activity, new iPaymentListener() {
                @Override
                public void onShowPay() {
                    Log.d("SDK:ShowIAP", "onShowPay");
                    // Closes any screen left from an earlier showing first, so only one
                    // PaymentScreen is linked to this manager; any failure while dismissing it is
                    // ignored.
                    try {
                        if (paymentManager.paymentScreen!=null)
                        {
                            paymentManager.paymentScreen.dismiss();
                            paymentManager.paymentScreen = null;
                        }
                    } catch (Exception e) {
                    }
                    // The screen and the manager are linked both ways so that the verify callbacks
                    // below can find and dismiss it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PaymentScreen paymentScreen = new PaymentScreen(activity);
                                paymentScreen.paymentManager = paymentManager;
                                paymentManager.paymentScreen = paymentScreen;
                                paymentScreen.show();
                            } catch (Exception e) {
                                Log.d("SDK:ShowIAP", e.toString());
                            }
                            // Runs even if the screen failed to open, and logging errors are
                            // swallowed so they cannot affect the purchase.
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("transactionID", paymentManager.getTransactionId());
                                obj.put("username", GameConstant.username);
                                obj.put("orderID", paymentManager.orderID);
                                obj.put("productID", paymentManager.productID);
                                NetworkManager.getInstance().sdkLog(GameConstant.client_id,
                                        GameConstant.iapUIShow, obj.toString(),
                                        GameConstant.username);
                            } catch (Exception exceptionLog) {
                            }
                        }
                    });
                }
                @Override
                public void onAppFailed(Integer code, String codeMesssage, String message) {
                    // The game is told first, and the failure is then logged with its code
                    // message; this path leaves any open payment screen in place.
                    iGosuPaymentListener.onPaymentError(message);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("username", GameConstant.username);
                        obj.put("orderID", paymentManager.orderID);
                        obj.put("productID", paymentManager.productID);
                        obj.put("msgCode", codeMesssage);
                        obj.put("message", message);
                        NetworkManager.getInstance().sdkLog(GameConstant.client_id, GameConstant.iapAppError, obj.toString(), GameConstant.username);
                    } catch (Exception exceptionLog) {
                        Log.d("NERO:Error",exceptionLog.getMessage());
                    }
                }
                @Override
                public void onServerInitFailed(Integer code, String codeMesssage, String message) {
                    // Reported to the game only: nothing is logged and no screen is dismissed.
                    iGosuPaymentListener.onPaymentError(message);
                }

                @Override
                public void onServerVerifyFailed(Integer code, String codeMesssage, String message) {
                    // Dismisses the screen before notifying the game, then logs the transaction id
                    // of the failed verification.
                    try {
                        if (paymentManager.paymentScreen!=null)
                        {
                            paymentManager.paymentScreen.dismiss();
                            paymentManager.paymentScreen = null;
                        }
                    } catch (Exception e) {
                    }
                    iGosuPaymentListener.onPaymentError(message);
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("transactionID", paymentManager.getTransactionId());
                        obj.put("username", GameConstant.username);
                        obj.put("orderID", paymentManager.orderID);
                        obj.put("productID", paymentManager.productID);
                        NetworkManager.getInstance().sdkLog(GameConstant.client_id, GameConstant.iapVerifyError, obj.toString(), GameConstant.username);
                    } catch (Exception exceptionLog) {
                    }
                }
                @Override
                public void onServerVerifySuccess(Integer code, String codeMesssage, boolean isTestIap) {
                    // The game receives codeMesssage as its success value; isTestIap is not used
                    // here.
                    try {
                        if (paymentManager.paymentScreen!=null)
                        {
                            paymentManager.paymentScreen.dismiss();
                            paymentManager.paymentScreen = null;
                        }
                    } catch (Exception e) {
                    }

                    iGosuPaymentListener.onPaymentSuccess(codeMesssage);
                }
            });
        } catch (Exception ex) {
            iGosuPaymentListener.onPaymentError(ex.getMessage());
        }
    }


    /**
     * The host Activity must forward its results here so DialogMain can check them for a login
     * result; results that arrive before showSignIn has created the dialog are dropped.
     */
    public void onActivityResult(int requesCode, int resultCode, Intent data) {
        if (mDialogMain != null) {
            mDialogMain.checCallbackLoginResult(requesCode, resultCode, data);
        }
    }

    public String version() {
        return GameConstant.sdk_version;
    }

    /**
     * Lowercases the code and maps it to vi, en, tw, th or km, with vi for anything else,
     * including null. For example, zh-TW becomes zh-tw and maps to tw, zh-rCN also maps to tw, and
     * fr maps to vi.
     */
    private String formatLanguage(String lang) {
        String rs = "";
        if (lang == null) {
            lang = "";
        }
        lang = lang.toLowerCase();
        switch (lang) {
            case "vi":
                rs = "vi";
                break;
            case "en":
                rs = "en";
                break;
            case "tw":
            case "zh-tw":
            case "zh-rtw":
            case "zh-hant":
            case "zh-rcn":
                rs = "tw";
                break;
            case "th":
                rs = "th";
                break;
            case "km":
                rs = "km";
                break;
            default:
                rs = "vi";
                break;

        }
        return rs;
    }

    public void setDefaultLanguage() {
        String lang = Locale.getDefault().getLanguage();
        setLanguage(lang);
    }

    /**
     * lang must not be null, because length() is called on it first. A code of one character or
     * none falls back to the device language and then to vi. The JVM default gets the normalized
     * code. The Activity configuration gets Locale.TAIWAN or Locale.CHINA only for the exact,
     * case-sensitive inputs zh-rTW and zh-rCN. So zh-rTW gives a default of tw and a configuration
     * of Locale.TAIWAN, while ZH-RTW gives tw for both.
     */
    public void setLanguage(String lang) {

        if (lang.length() <= 1) {
            lang = Locale.getDefault().getLanguage();
            if (lang.length() <= 1) {
                lang = "vi";
            }
        }
        String formatLang = formatLanguage(lang);
        Locale locale = new Locale(formatLang);
        Locale.setDefault(locale);
        if (lang.equals("zh-rTW")) {
            locale = Locale.TAIWAN;
        } else if (lang.equals("zh-rCN")) {
            locale = Locale.CHINA;
        }
        GameConstant.sdk_language = formatLang;
        // Requires activity to be set; the resources are updated in place so that later lookups
        // use the new locale.
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, activity.getResources().getDisplayMetrics());


    }

    /**
     * The confirmation dialog is built on the UI thread. The game gets onDeleteAccount with
     * success after a successful server reply, and with failed after a server failure or Cancel. A
     * success also runs logout().
     */
    public void deleteAccount() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle("Alert");
                alertDialogBuilder.setMessage("Your account will be permanently deleted after click confirm. are you sure?");
                alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request carries the session's username, client id, secret key and
                        // stored access token, so it only makes sense after a successful login.
                        AccountRequestEntity accReq = new AccountRequestEntity();
                        accReq.userName = GameConstant.username;
                        accReq.clientID = GameConstant.client_id;
                        accReq.secrectKey = GameConstant.secretkey;
                        accReq.accessToken = GameUtils.getAccessToken(activity);
                        NetworkManager.getInstance().deleteAccount(accReq, new iRequestCallbackListener() {
                            @Override
                            public void onResponseSuccess(Object responseData) {
                                Log.d("SDK:delete:failed", "ok");
                                _oauthListener.onDeleteAccount("success"); // for client
                                // The game receives onDeleteAccount before any onLogout that
                                // logout's callback raises later.
                                logout();
                                dialog.dismiss();
                            }
                            @Override
                            public void onResponseFailed(Object responseData) {
                                Log.d("SDK:delete:failed", responseData.toString());
                                _oauthListener.onDeleteAccount("failed"); // for client
                                dialog.dismiss();
                            }
                        });
                    }
                });

                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("SDK:delete:failed", "cancel");
                        _oauthListener.onDeleteAccount("failed"); // for client
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }
    /**
     * Returns a fixed literal equal to the initial value of GameConstant.af_dev_key, so the copy
     * made during initialization leaves that field unchanged.
     */
    public static String afDevKey(){
        return "YOUR_APPSFLYER_DEV_KEY";
    }
}
