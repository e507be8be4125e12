/*
 * Connects the Egret native bridge to the Android side of the game. The init method registers
 * JavaScript-callable handlers that pass each message to the main activity, the SDK singleton, the
 * clipboard, analytics or the helper wrappers. The generic sendToNative channel goes through
 * fromGame, which dispatches on a JSON "action" field. Replies go back to JavaScript through
 * callExternalInterface, using the bridge stored by init. For that reason init must run before
 * readConfigResult, and the TAG used in every log line is only complete after init.
 */
package us.brivitra.interaction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Iterator;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

import us.brivitra.MainActivity;
import us.brivitra.fix.SDKInstance;
import us.brivitra.res.MainFileCheck;
import us.brivitra.utils.LogUtil;

public class GameExt {

    public void init(final MainActivity mainContext, final EgretNativeAndroid nativeAndroid){
        this.nativeAndroid = nativeAndroid;
        // The package name is put in front of the default tag, so each call to init adds it again.
        this.TAG = mainContext.getPackageName() + this.TAG;
        // The three engine channels starting with "@" only log what they receive and do not send a
        // reply.
        nativeAndroid .setExternalInterface("@onState", message -> {
            LogUtil.e(TAG, "Native get onState message: " + message);
        });

        nativeAndroid .setExternalInterface("@onError", message -> {
            LogUtil.e(TAG, "Native get onError message: " + message);
        });

        nativeAndroid .setExternalInterface("@onJSError", message -> {
            LogUtil.e(TAG, "Native get onJSError message: " + message);
        });

        //自定义的外部接口
        nativeAndroid .setExternalInterface("sendToNative_userLogin", userId -> {
            LogUtil.i(TAG,"sendToNative_userLogin:" + userId);
            // The user id is stored on the shared gameInfo object. No reply is sent back to
            // JavaScript.
            SDKInstance.gameInfo.userId = userId;
        });

        nativeAndroid.setExternalInterface("sendToNative", message -> {
            LogUtil.d(TAG, "Native get message: " + message);
            fromGame(mainContext, message, nativeAndroid);
        });

        nativeAndroid.setExternalInterface("sendToNative_version", message -> {
            LogUtil.i(TAG,"sendToNative_version:" + message);
            mainContext.checkUpdate(message);
        });

        nativeAndroid.setExternalInterface("sendToNative_close", message -> {
            LogUtil.i(TAG,"sendToNative_close:" + message);
            mainContext.exitGame();
        });

        nativeAndroid.setExternalInterface("sendToNative_restart", message -> {
            LogUtil.i(TAG,"sendToNative_restart:" + message);
            mainContext.restart();
        });

        nativeAndroid.setExternalInterface("sendToNative_closeSplash", message -> {
            LogUtil.i(TAG,"sendToNative_closeSplash");
            mainContext.hideSplash();
        });
        nativeAndroid.setExternalInterface("sendToNative_setClipboardData", message -> {
            LogUtil.i(TAG,"sendToNative_setClipboardData:" + message);
            // The text is copied as an unlabelled plain-text clip, and a short toast confirms the
            // copy to the player.
            ClipboardManager clipboard = (ClipboardManager) mainContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, message);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mainContext, "复制成功", Toast.LENGTH_SHORT).show();
        });
        nativeAndroid.setExternalInterface("sendToNative_trackDeviceEvent", message -> {
            LogUtil.i(TAG,"sendToNative_trackDeviceEvent:" + message);
            // The message must be a JSON object. getString also accepts a numeric step, so
            // {"step":"3"} and {"step":3} both record step 3. A missing step does nothing. A
            // non-numeric step throws NumberFormatException, which this catch does not handle.
            try {
                JSONObject obj = new JSONObject(message);
                if(obj.has("step")) {
                    int step = Integer.parseInt(obj.getString("step"));
                    RecordPointWrapper.recordDevicePoint(step,mainContext);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        nativeAndroid.setExternalInterface("sendToNative_trackRoleEvent", message -> {
            LogUtil.i(TAG,"sendToNative_trackRoleEvent:" + message);
            try {
                JSONObject obj = new JSONObject(message);
                if(obj.has("step")) {
                    // This is the same parsing as the device-event handler, but it records a role
                    // point and needs no context.
                    int step = Integer.parseInt(obj.getString("step"));
                    RecordPointWrapper.recordRolePoint(step);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        nativeAndroid.setExternalInterface("sendToNative_logEvent", message -> {
            LogUtil.i(TAG,"sendToNative_logEvent:"+ message);
            try {
                JSONObject obj = new JSONObject(message);
                if(obj.has("eventId")) {
                    String eventId = obj.getString("eventId");
                    // If eventId is missing, nothing is logged to analytics.
                    SDKInstance.getInstance().analytics(eventId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // eventMsg is itself a JSON string nested inside the message. For example,
        // {"eventId":"buy","eventMsg":"{\"item\":\"sword\"}"} sends the event "buy" with the
        // parameters {item=sword}. Every value is turned into a string by getString.
        nativeAndroid.setExternalInterface("sendToNative_logEventParams", message -> {
            LogUtil.i(TAG,"sendToNative_logEventParams:" + message);
            try {
                JSONObject obj = new JSONObject(message);
                if(obj.has("eventId")) {
                    String eventId = obj.getString("eventId");
                    Hashtable<String, Object> params = new Hashtable<>();
                    if(obj.has("eventMsg")) {
                        String eventMag = obj.getString("eventMsg");
                        // The length check skips an empty string and "{}", so both send the event
                        // with an empty parameter table.
                        if(eventMag.length() > 2){
                            JSONObject msgObj = new JSONObject(eventMag);
                            Iterator<String> it = msgObj.keys();
                            while (it.hasNext()) {
                                String name = it.next();
                                String value = msgObj.getString(name);
                                params.put(name, value);
                            }
                        }
                    }
                    SDKInstance.getInstance().analytics(eventId, params);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // This handler and the jumpUrl handler both pass the raw URL to the SDK singleton, but
        // they call different methods on it.
        nativeAndroid.setExternalInterface("sendToNative_openUrl", url -> {
            LogUtil.i(TAG, "sendToNative_openUrl: " + url);
            SDKInstance.getInstance().openUrl(url);
        });
        nativeAndroid.setExternalInterface("sendToNative_jumpUrl", url -> {
            LogUtil.i(TAG, "sendToNative_jumpUrl: " + url);
            SDKInstance.getInstance().openBrowser(url);
        });

        nativeAndroid.setExternalInterface("sendToNative_CheckCode", message -> {
            LogUtil.i(TAG, "sendToNative_CheckCode: " + message);
            mainContext.resManager.checkCodeStart();
        });

        nativeAndroid.setExternalInterface("sendToNative_ScreenCapture", message -> {
            LogUtil.i(TAG,"sendToNative_ScreenCapture:"+ message);
            // An empty payload does not start a save to the photo album.
            if(!message.isEmpty()){
                new PotoWrapper().saveStrsToPhotoAlbum(mainContext, message);
            }
        });

    }

    /**
     * The message is parsed as JSON and routed on its "action" string. A message without an
     * action, an unknown action, or invalid JSON (which is caught and printed) does nothing.
     * Several known actions only log, so adding behaviour for them means filling in their case.
     */
    private void fromGame(MainActivity mainContext, String message, EgretNativeAndroid nativeAndroid) {
        try {
            JSONObject obj = new JSONObject(message);
            LogUtil.d(TAG,"message:" + message);
            if(obj.has("action")) {
                String action = obj.getString("action");
                switch (action) {
                    case "Login":
                        LogUtil.d(TAG,"Login message2:" + message);
                        LoginWrapper.login(mainContext,nativeAndroid);
                        break;
                    case "LoginThird":
                        LogUtil.d(TAG,"LoginThird message:" + message);
                        break;
                    case "PayGoogle":
                        LogUtil.d(TAG,"PayGoogle message:" + message);
                        break;
                    case "PayCommitReceipt":
                        LogUtil.d(TAG,"Pay commit receipt message:" + message);
                        PayWrapper.PayCommitReceipt(mainContext);
                        break;
                    case "UpdateRole":
                        LogUtil.d(TAG,"UpdateRole message2:" + message);
                        LoginWrapper.submitRoleData(mainContext,message);
                        break;
                    case "Logout":
                        LogUtil.d(TAG,"Logout message2:" + message);
                        LoginWrapper.logout(mainContext,nativeAndroid);
                        break;
                    case "Share":
                        LogUtil.d(TAG,"Share message2:" + message);
                        break;
                    case "ReadConfig":
                        LogUtil.d(TAG,"read config:" + message);
                        // The config reply is sent to JavaScript before the main-file check
                        // starts.
                        readConfigResult(mainContext);
                        new MainFileCheck().checkMainFile(mainContext);
                        break;
                    case "PlayVideo":
                        LogUtil.d(TAG,"play video:" + message);
                        if(obj.has("video")) {
                            String videoName = obj.getString("video");
                            // The file extension is removed because resource names have none. For
                            // example, "intro.mp4" becomes the raw resource name "intro".
                            // getIdentifier returns 0 when no such resource exists, and that 0 is
                            // still passed to play.
                            int idx = videoName.lastIndexOf(".");
                            if (idx != -1) {
                                videoName = videoName.substring(0, idx);
                            }
                            int resId = mainContext.getResources().getIdentifier(videoName, "raw", mainContext.getPackageName());
                            PlayVideoWrapper.play(mainContext, resId, nativeAndroid);
                        }
                        break;
                    case "AddNotify":
                        LogUtil.d(TAG,"AddNotify:" + message);
                        break;
                    case "ClearNotify":
                        LogUtil.d(TAG,"ClearNotify:" + message);
                        break;
                    case "LoginOkPreload":
                        LogUtil.d(TAG,"LoginOkPreload:" + message);
                        break;
                    case "EnterLoginScene":
                        LogUtil.d(TAG,"EnterLoginScene:" + message);
                        break;
                    case "Pay":
                        LogUtil.d(TAG,"Pay:" + message);
                        PayWrapper.Pay(mainContext, message, nativeAndroid);
                        break;
                    case "Tutorial":
                        Log.d(TAG,"Tutorial:" + message);
                        SDKInstance.getInstance().tutorial();
                        break;
                    case "DoneNRU":
                        Log.d(TAG,"DoneNRU:" + message);
                        SDKInstance.getInstance().doneNRU(message);
                        break;
                    case "VipLevel":
                        Log.d(TAG,"VipLevel:" + message);
                        SDKInstance.getInstance().vipLevel(message);
                        break;
                    case "Level":
                        Log.d(TAG,"Level:" + message);
                        SDKInstance.getInstance().level(message);
                        break;
                    case "Quanapdau":
                        Log.d(TAG,"Quanapdau:" + message);
                        SDKInstance.getInstance().quanapdau(message);
                        break;
                    case "LoginGameServer":
                        LogUtil.d(TAG,"LoginGameServer:" + message);
                        LoginWrapper.LoginGameServer(mainContext, message, nativeAndroid);
                        break;
                    case "ShowBBS":
                        LogUtil.d(TAG,"ShowBBS:" + message);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply starts from the SDK's game-info JSON and adds device and SDK fields to it. If any
     * put fails, or loginType is present but is not a JSON array, the JSONException is caught and
     * no ReadConfigResult is sent.
     */
    public void readConfigResult(MainActivity mainContext) {
        try {
            JSONObject objReturn = SDKInstance.gameInfo.getSdkJson(mainContext);
            objReturn.put("action", "ReadConfigResult");
            objReturn.put("code", "0");
            objReturn.put("deviceId", SDKInstance.getInstance().getDeviceId());
            objReturn.put("model", SDKInstance.getInstance().getModel());
            objReturn.put("idfa", SDKInstance.getInstance().getIdfa());
            objReturn.put("sdkLoginVerify", "1");
            if(objReturn.has("loginType")) {
                // Putting loginType back as its own array keeps its value. getJSONArray throws if
                // the value is not an array.
                objReturn.put("loginType", objReturn.getJSONArray("loginType"));
            }else{
                LogUtil.w(TAG,"sdk config not find loginType array");
            }
            // The version info is sent as a string, not as a nested object, so JavaScript has to
            // parse it again.
            objReturn.put("versionInfo", SDKInstance.getInstance().checkVersionBody.toString());
            nativeAndroid.callExternalInterface("sendToJS_ReadConfigResult", objReturn.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String TAG = " JS GameExt";
    /**
     * This field is set by init. readConfigResult uses it to send the config reply.
     */
    private EgretNativeAndroid nativeAndroid;
}
