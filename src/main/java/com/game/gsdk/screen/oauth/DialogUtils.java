/*
 * Static helpers that build MobileGateway protobuf requests from saved device and session values,
 * send each one through an anonymous RequestService subclass, and act on the reply's return code.
 * At startup, callInitLog sends the install log until it has been acknowledged, then fetches the
 * FCM token and the advertising id before sending the open-game log. callInitSdk parses the
 * server's init JSON into GameConstant statics such as game_id, which the install and open logs
 * later send, so its data must arrive before those logs carry a real game id. The profile,
 * login-by-token and logout calls read and replace the access token and user fields kept through
 * GameUtils and GameConstant.
 */
package com.game.gsdk.screen.oauth;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.login.LoginManager;
import com.game.gapi.NetworkManager;
import com.game.gsdk.R;
import com.game.gsdk.inteface.IGameByAccessToken;
import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.network.RequestMethod;
import com.game.gsdk.network.RequestService;
import com.game.gsdk.network.ResponseStatus;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;
import com.game.gsdk.utils.GosuSDK;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import grpcMobileGatewayService.MobileGateway;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DialogUtils là class xử lý các kết quả trả về khi gọi API login
 */

public class DialogUtils {

    /**
     * Success-only callback used by the profile and logout calls; it is invoked only after a 200
     * reply.
     */
    public interface OnCallbackListener {
        void onCallbackSuccessful();
    }

    /**
     * Callback for callInitSdk; the error path receives either the gateway's return code and
     * message code, or -99 when no usable reply exists.
     */
    public interface OnCallbackInitListener {
        void onCallbackSuccessful();
        void onCallbackError(int returnCode, String errorMessage);
    }

    /**
     * Log cài đặt Game
     * @param mContext Gía trị Context
     */
    public static void callInitLog(final Context mContext) {
        // Any exception thrown while starting these steps is printed and swallowed, so init
        // logging never reaches the caller.
        try {

            // The installed flag is set only after a 200 reply, so a device whose install log
            // failed sends it again on every start until one succeeds.
            if (!GameUtils.getFlagInstalled(mContext)) {
                callInstallGameLog(mContext);
            }

            // Lấy Token Firebase
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // When the token fetch fails, nothing further runs from here: no token
                            // is saved, no advertising id is read and no open-game log is sent.
                            if (!task.isSuccessful()) {
                                Log.d(GameConstant.SDK_TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            final String token = task.getResult();
                            GameUtils.saveTokenFirebase(mContext, token);

                            // getAdvertisingIdInfo blocks and must not run on the main thread,
                            // which is why the lookup and the open-game log move to a background
                            // thread.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Lấy Google Advertising ID (GAID)
                                    try {
                                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                                        // With no info object, null is saved as the ads id, and
                                        // the open-game log then sends whatever getADSID returns
                                        // for it.
                                        String adId = null;
                                        if (adInfo != null) {
                                            adId = adInfo.getId();
                                        }
                                        //  Lưu lại Ads Id
                                        GameUtils.saveADSID(mContext, adId);

                                        // call Áp log
                                        callAppOpenLog(mContext, "", "");
                                    } catch (Exception e) {
                                        // The open-game log still goes out when the advertising id
                                        // lookup throws, using the previously saved ads id.
                                        callAppOpenLog(mContext, "", "");
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Khởi tạo SDK
     * @param mContext Gía trị Context
     */
    public static void callInitSdk(Context mContext, String ClientID, OnCallbackInitListener onCallbackListener) {
        //  Thực hiện call API khởi tạo SDK

        MobileGateway.SdkInit_Request request = MobileGateway.SdkInit_Request.newBuilder()
                .setClientID(ClientID)
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setSdkSignature(GameConstant.sdk_signature)
                .build();
        // The full request is logged here, including the client id and device id.
        Log.d("SDK:init:request", request.toString());

        // A transport error reaches onCallbackError as -99, as a missing reply does.
        new RequestService(mContext, request, RequestMethod.SdkInit, false, false) {
            @Override
            public void onSuccessResponse(Object response) {
                try {
                    if(response != null) {
                        // A reply of another type throws ClassCastException, which the outer catch
                        // turns into the -99 error.
                        MobileGateway.SdkInit_Response responseObjc = (MobileGateway.SdkInit_Response) response;

                        if (responseObjc.getReturnCode() == ResponseStatus.STATUS_200) {

                            // The init data is trimmed before parsing, so surrounding whitespace
                            // does not make the JSON invalid.
                            String initData = responseObjc.getInitData().trim();
                            try {
                                JSONObject js_result = new JSONObject(initData);
                                // Each optional key falls back to an empty string, so a missing
                                // key clears any earlier value of that GameConstant field.
                                GameConstant.game_id = js_result.has("game_id") ? js_result.getString("game_id") : "";
                                GameConstant.secretkey = js_result.has("secretkey") ? js_result.getString("secretkey") : "";
                                GameConstant.af_dev_key = js_result.has("af_dev_key") ? js_result.getString("af_dev_key") : "";

                                // sdk_language and currencyunit differ from the fields around
                                // them: when absent or empty, the current GameConstant value is
                                // kept.
                                String sdk_language = js_result.has("sdk_language") ? js_result.getString("sdk_language") : "";
                                if (sdk_language.length() > 0){
                                    GameConstant.sdk_language = sdk_language;
                                }
                                GameConstant.termpage = js_result.has("termpage") ? js_result.getString("termpage") : "";
                                GameConstant.partner_id = js_result.has("partner_id") ? js_result.getString("partner_id") : "";
                                GameConstant.PriceType = js_result.has("PriceType") ? js_result.getString("PriceType") : "";
                                GameConstant.policypage = js_result.has("policypage") ? js_result.getString("policypage") : "";

                                GameConstant.iap_base64 = js_result.has("iap_base64") ? js_result.getString("iap_base64") : "";

                                GameConstant.ggservice_email = js_result.has("ggservice_email") ? js_result.getString("ggservice_email") : "";

                                // product_ids is read without a has check, so when the key is
                                // missing getString throws and the whole init fails through the
                                // JSONException path below.
                                String product_ids = js_result.getString("product_ids");
                                // The list may be separated by semicolons or commas; for example
                                // "a;b,c" yields the three ids a, b and c.
                                String[] in_app_product = product_ids != null ? product_ids.split("[;,]") : new String[0];
                                GameConstant.iap_product_ids = Arrays.asList(in_app_product);

                                GameConstant.enviroment = js_result.has("environment") ? js_result.getString("environment") : "";

                                String currency = js_result.has("currencyunit") ? js_result.getString("currencyunit") : "";
                                if (!currency.isEmpty()) {
                                    // The unit is stored in upper case, so "usd" becomes "USD".
                                    GameConstant.currencyUnit = currency.toUpperCase();
                                }

                                // Both spellings of the key are accepted, and a value of "1" under
                                // either one enables Facebook.
                                String FacebookAllow_lowc = js_result.has("facebookAllow") ? js_result.getString("facebookAllow") : "";
                                String FacebookAllow_upper = js_result.has("FacebookAllow") ? js_result.getString("FacebookAllow") : "";

                                // Không ghi secretkey vào log
                                JSONObject js_log = new JSONObject(js_result.toString());
                                js_log.remove("secretkey");
                                Log.d("js_result", js_log.toString());
                                // Cho phép kết quả
                                if (FacebookAllow_lowc.equals("1")){
                                    GameConstant.fbAllow = true;
                                }
                                else if (FacebookAllow_upper.equals("1")){
                                    GameConstant.fbAllow = true;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                                // Dữ liệu khởi tạo lỗi: gửi log lên server và dừng lại
                                try {
                                    JSONObject paramLog = new JSONObject();
                                    // The raw request and response objects go into the server log,
                                    // so the whole reply, including the unparsable init data, is
                                    // sent.
                                    paramLog.put("request", request);
                                    paramLog.put("response", response);
                                    NetworkManager.getInstance().sdkLog(ClientID, GameConstant.sdkInitDataError, paramLog.toString());
                                } catch (Exception ex) {
                                }
                                // The init stops here, and the listener hears it as an error.
                                onCallbackListener.onCallbackError(responseObjc.getReturnCode(), GameConstant.sdkInitDataError);
                                return;
                            }

                            // Success is reported only after every field has been stored; if this
                            // callback throws, the outer catch reports -99 to the same listener.
                            onCallbackListener.onCallbackSuccessful();
                        } else {
                            // Both 500 and 201 use the 500 message template, and every other code
                            // uses the 501 template; the numeric code is inserted as text.
                            if(responseObjc.getReturnCode() == ResponseStatus.STATUS_500){
                                GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error),
                                        mContext.getResources().getString(R.string.txt_error_content_500, "" + responseObjc.getReturnCode()));
                            } else if(responseObjc.getReturnCode() == ResponseStatus.STATUS_201) {
                                GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error),
                                        mContext.getResources().getString(R.string.txt_error_content_500, "" + responseObjc.getReturnCode()));
                            } else {
                                GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error),
                                        mContext.getResources().getString(R.string.txt_error_content_501, "" + responseObjc.getReturnCode()));
                            }

                            // The listener is called after the dialog is shown and receives the
                            // gateway's message code rather than the dialog text.
                            onCallbackListener.onCallbackError(responseObjc.getReturnCode(), responseObjc.getMsgCode());
                        }
                    } else {
                        //  Kết quả trả về null
                        throw new Exception("Error");
                    }
                } catch (Exception e){
                    Log.d("SDK:init:error", e.getMessage());
                    onCallbackListener.onCallbackError(-99, "The server is shutdown");
                }
            }

            @Override
            public void onResponseError() {
                onCallbackListener.onCallbackError(-99, "The server is shutdown");
            }
        };
    }

    /**
     * Exchanges the given access token for a refreshed one and reports the result through
     * IGameByAccessToken.
     */
    public static void callLoginByAccessToken(Context mContext, String accessToken, IGameByAccessToken iGosuByAccessToken) {
        MobileGateway.LoginByAccessToken_Request request = MobileGateway.LoginByAccessToken_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setUserName(GameUtils.getUsername(mContext))
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setAccessToken(accessToken)
                .setSignature(GameUtils.getSignatureMD5(mContext,
                        GameUtils.getUsername(mContext)))
                .build();

        // The request is logged through a copy with the access token cleared, so the token itself
        // never appears in the log.
        Log.d("SDK:LoginByAT:RQ", request.toBuilder().clearAccessToken().build().toString());

        new RequestService(mContext, request, RequestMethod.LoginByAccessToken, true, true) {
            @Override
            public void onSuccessResponse(Object response) {
                MobileGateway.LoginByAccessToken_Response responseObjc = (MobileGateway.LoginByAccessToken_Response) response;
                // The refreshed token is likewise cleared from the logged copy of the reply.
                Log.d("SDK:LoginByAT:RS", responseObjc.toBuilder().clearRefreshAccessToken().build().toString());
                if (responseObjc.getReturnCode() == ResponseStatus.STATUS_200) {
                    // The refreshed token replaces the stored one before the success callback, so
                    // code run from onLoginSuccessful already sees the new token.
                    GameUtils.saveAccessToken(mContext, responseObjc.getRefreshAccessToken());
                    iGosuByAccessToken.onLoginSuccessful();
                } else {
                    // Every code other than 200 is reported as onLoginFailed, with no code or
                    // message passed on.
                    iGosuByAccessToken.onLoginFailed();
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }

    /**
     * Hiển thị màn hình thông tin tài khoản đang đăng nhập
     * hoặc xác thực tài khoản nếu chưa có
     * @param mContext Gía trị context
     * @param iGosuOauthListener Cho phép lắng nghe kết quả khi tạo tài khoản/xác thực hoặc đăng nhập trên SDK
     * @param onCallbackListener Cho phép lắng nghe kết quả để server tự xử lý
     */
    public static void callProfile(Context mContext, final IGameOauthListener iGosuOauthListener, final OnCallbackListener onCallbackListener) {

        final MobileGateway.GetProfile_Request request = MobileGateway.GetProfile_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setUserName(GameUtils.getUsername(mContext))
                .setAccessToken(GameUtils.getAccessToken(mContext))
                .setSignature(GameUtils.getSignatureMD5(mContext,
                        GameUtils.getUsername(mContext)))
                .build();

        Log.d("SDK:profile:request", request.toBuilder().clearAccessToken().build().toString());
        new RequestService(mContext, request, RequestMethod.GetProfile, false, false) {
            @Override
            public void onSuccessResponse(Object response) {
                // The context is cast to Activity before the reply is checked, so this call
                // requires an Activity context.
                final Activity activity = (Activity) mContext;

                // The instanceof test also rejects a null reply, in which case nothing happens and
                // no callback is made.
                if (response instanceof MobileGateway.GetProfile_Response) {
                    MobileGateway.GetProfile_Response responseObjc = (MobileGateway.GetProfile_Response) response;

                    if(GosuSDK.LOG_TAG) Log.d(GameConstant.SDK_TAG, "onGetProfile:" + responseObjc.toString());

                    try {
                        // Every non-200 reply is also sent to the server log with the current
                        // username; a failure while logging is ignored.
                        if (responseObjc.getReturnCode() != ResponseStatus.STATUS_200){
                            //Log error
                            JSONObject paramLog = new JSONObject();
                            paramLog.put("request", request.toString());
                            paramLog.put("response", response.toString());

                            NetworkManager.getInstance().sdkLog(GameConstant.client_id, GameConstant.getProfileError, paramLog.toString(), GameConstant.username);
                        }
                    }catch (Exception e){

                    }

                    if (responseObjc.getReturnCode() == ResponseStatus.STATUS_200) {

                        // Any other status marks the account as not active.
                        if (responseObjc.getStatus() == 0){
                            GameUtils.saveFlagActive(mContext, true);
                        } else {
                            GameUtils.saveFlagActive(mContext, false);
                        }


                        // These fields are set before the open-game log below, so that log carries
                        // this user's name and customer id.
                        GameConstant.response_userid = responseObjc.getCustomerId();
                        GameConstant.username = responseObjc.getUserName();
                        GameConstant.email = responseObjc.getEmail();

                        // The caller's callback runs before the security dialog is shown.
                        onCallbackListener.onCallbackSuccessful();
                        DialogSecurity dialogSecurity = new DialogSecurity(mContext, iGosuOauthListener);
                        dialogSecurity.show();

                        // The open-game log is posted to the UI thread after the dialog is shown.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //  Áp log
                                Log.d("SDK_TAG", "123");
                                callAppOpenLog(mContext, "", "");
                            }
                        });


                    } else if(responseObjc.getReturnCode() == ResponseStatus.STATUS_500){
                        // On an error code, no callback is made and only a dialog is shown; 500
                        // uses its own message, and every other code uses the 501 message.
                        GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error),
                                mContext.getResources().getString(R.string.txt_error_content_500, "" + responseObjc.getReturnCode()));
                    } else {
                        GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error),
                                mContext.getResources().getString(R.string.txt_error_content_501, "" + responseObjc.getReturnCode()));
                    }
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }

    /**
     * Logout
     * @param mContext Gía trị Context
     * @param onCallbackListener Cho phép lắng nghe kết quả để server tự xử lý
     */
    public static void callLogout(Context mContext, final OnCallbackListener onCallbackListener) {
        final MobileGateway.Logout_Request request = MobileGateway.Logout_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setUserName(GameUtils.getUsername(mContext))
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setAccessToken(GameUtils.getAccessToken(mContext))
                .setSignature(GameUtils.getSignatureMD5(mContext,
                        GameUtils.getUsername(mContext)))
                .build();
        // The access token is cleared from the logged copy of the request.
        Log.d("SDK:logout:response", request.toBuilder().clearAccessToken().build().toString());
        new RequestService(mContext, request, RequestMethod.Logout, false, false) {
            @Override
            public void onSuccessResponse(Object response) {
                MobileGateway.Empty_Response responseObjc = (MobileGateway.Empty_Response) response;
                Log.d("SDK:logout:response", responseObjc.toString());
                if (responseObjc.getReturnCode() == ResponseStatus.STATUS_200) {
                    // The stored access token is emptied before the callback, so later requests
                    // built from it send an empty token.
                    GameUtils.saveAccessToken(mContext, "");
                    // The listener runs before the Facebook and Google sign-outs below, and any
                    // failure in those sign-outs is ignored.
                    onCallbackListener.onCallbackSuccessful();

                    try {
                        LoginManager.getInstance().logOut();
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mContext, gso);
                        googleSignInClient.signOut();
                    } catch (Exception e){

                    }


                } else if(responseObjc.getReturnCode() == ResponseStatus.STATUS_500){
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error),
                            mContext.getResources().getString(R.string.txt_error_content_500, "" + responseObjc.getReturnCode()));
                } else {
                    GameUtils.showConfirmDialog(mContext, mContext.getResources().getString(R.string.txt_error),
                            mContext.getResources().getString(R.string.txt_error_content_501, "" + responseObjc.getReturnCode()));
                }
            }

            @Override
            public void onResponseError() {

            }
        };
    }

    /**
     * Reports the install with device and network details; the reply decides whether the installed
     * flag is set.
     */
    public static void callInstallGameLog(Context mContext) {
        MobileGateway.InstallGameLog_Request request = MobileGateway.InstallGameLog_Request.newBuilder()
                .setClientID(GameConstant.client_id)
                .setSdkVersion(GameConstant.sdk_version)
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setGameID(GameConstant.game_id)
                .setGameVersion("")
                .setPlatform(GameConstant.platform)
                .setDeviceBrand(GameUtils.getDeviceName())
                .setDeviceModel(GameUtils.getDeviceName())
                .setMACAddress(GameUtils.getMacAddr())
                .setNationalID(GosuSDK.NationalID)
                .setIP(GameUtils.getLocalIpAddress())
                .setAdsid(GameUtils.getADSID(mContext))
                .build();

        Log.d("InstallGameLog", request.toString());

        new RequestService(mContext, request, RequestMethod.InstallGameLog, false, false) {
            @Override
            public void onSuccessResponse(Object response) {
                MobileGateway.Empty_Response responseObjc = (MobileGateway.Empty_Response) response;

                if (GosuSDK.LOG_TAG) Log.d(GameConstant.SDK_TAG, "onInstallGameLog:" + responseObjc.toString());

                // This is the only place the installed flag is set, and only when the gateway
                // answers 200.
                if (responseObjc.getReturnCode() == ResponseStatus.STATUS_200) {
                    GameUtils.saveFlagInstalled(mContext, true);
                }
            }

            @Override
            public void onResponseError()
            {

            }
        };
    }

    /**
     * Sends the open-game log; serverName and charactorName become the server and character ids,
     * and every caller shown here passes empty strings.
     */
    public static void callAppOpenLog(Context mContext, String serverName, String charactorName) {

        final MobileGateway.OpenGameLog_Request request = MobileGateway.OpenGameLog_Request.newBuilder()
                .setUserName(GameConstant.username)
                .setClientID(GameConstant.client_id)
                .setSdkVersion(GameConstant.sdk_version)
                .setDeviceID(GameUtils.getDeviceId(mContext))
                .setGameID(GameConstant.game_id)
                .setGameVersion("")
                .setAppToken(GameUtils.getTokenFirebase(mContext))
                .setPlatform(GameConstant.platform)
                .setPlatformVersion("")
                .setDeviceBrand(GameUtils.getDeviceName())
                .setDeviceModel(GameUtils.getDeviceName())
                .setMACAddress(GameUtils.getMacAddr())
                .setServerID(serverName)
                .setCharacterID(charactorName)
                .setNationalID(GosuSDK.NationalID)
                .setExtraInfo("")
                .setAdsid(GameUtils.getADSID(mContext))
                .setCustomerID(GameConstant.response_userid)
                .build();

        new RequestService(mContext, request, RequestMethod.OpenGameLog, false, false) {
            @Override
            public void onSuccessResponse(Object response) {
                // The reply is only logged; no state changes and no caller is notified.
                MobileGateway.Empty_Response responseObjc = (MobileGateway.Empty_Response) response;

                if (GosuSDK.LOG_TAG) Log.d(GameConstant.SDK_TAG, "onOpenGameLog:" + responseObjc.toString());

            }

            @Override
            public void onResponseError()
            {

            }
        };
    }
}
