/*
 * Connects SDK login, logout and role reporting to the game's JavaScript through the Egret bridge.
 * Each method either passes parsed message fields to the SDK singleton or registers a listener.
 * When the SDK calls that listener back, it builds a JSON reply and sends it with
 * callExternalInterface. All login outcomes use the sendToJS_LoginResult channel, with code 0 for
 * success, 1 for failure and 2 for cancel. Logout uses sendToJS_LogoutResult with code 4.
 */
package us.brivitra.interaction;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

import us.brivitra.MainActivity;
import us.brivitra.fix.SDKInstance;
import us.brivitra.net.MyCB;
import us.brivitra.utils.LogUtil;

public class LoginWrapper {
    private static final String TAG = "LoginWrapper";

    public static void LoginGameServer(final MainActivity mainContext, String message, final EgretNativeAndroid nativeAndroid) {
        try {
            JSONObject obj = new JSONObject(message);
            obj.getString("roleId");
            obj.getString("userId");
            obj.getString("groupId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void login(final MainActivity mainContext, final EgretNativeAndroid nativeAndroid) {
        SDKInstance.getInstance().login(mainContext, new MyCB.LoginListener() {
            // One JSON object is shared by all callbacks of this listener. Keys put by an earlier
            // callback, such as token, therefore stay in any later reply sent from the same
            // listener.
            JSONObject objRet = new JSONObject();
            @Override
            public void onLoginSucceed(String token, String userId) {
                LogUtil.d(TAG,"login result token:" + token + ",userId" + userId);
                try {
                    objRet.put("action", "LoginResult");
                    objRet.put("code",  "0");
                    objRet.put("reason", "success");
                    objRet.put("token", token);
                    objRet.put("userId", userId);
                    nativeAndroid.callExternalInterface("sendToJS_LoginResult", objRet.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onLoginFailed(String error) {
                try {
                    objRet.put("action", "LoginResult");
                    // Here the code is put as the integer 1, while the other outcomes send string
                    // codes.
                    objRet.put("code",  1);
                    objRet.put("reason", error);
                    nativeAndroid.callExternalInterface("sendToJS_LoginResult", objRet.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onLoginCanceled() {
                try {
                    objRet.put("action", "LoginResult");
                    objRet.put("code",  "2");
                    objRet.put("reason", "2");
                    nativeAndroid.callExternalInterface("sendToJS_LoginResult", objRet.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public static void logout(final MainActivity activity, final EgretNativeAndroid nativeAndroid) {
        // Only a success callback is supplied, so JavaScript receives nothing unless the SDK
        // reports a successful logout.
        SDKInstance.getInstance().logout(activity, new MyCB.LogoutListener(){
            @Override
            public void success() {
                JSONObject objRet = new JSONObject();
                try {
                    objRet.put("action", "LogoutResult");
                    objRet.put("code","4");
                    nativeAndroid.callExternalInterface("sendToJS_LogoutResult",objRet.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The message must contain every key read below, including type. If any key is missing, a
     * JSONException is caught and nothing is submitted. For example, roleLevel "12" and roleVip
     * "3" are passed on as the integers 12 and 3. A non-numeric value throws
     * NumberFormatException, which is not caught here. The message's own action string is passed
     * on as the last argument.
     */
    public static void submitRoleData(final MainActivity mainContext, String message) {
        try {
            JSONObject obj = new JSONObject(message);
            String action = obj.getString("action");
            String roleId = obj.getString("roleId");
            String roleName = obj.getString("roleName");
            String roleLevel = obj.getString("roleLevel");
            String roleVip = obj.getString("roleVip");
            String groupId = obj.getString("groupId");
            String groupName = obj.getString("groupName");
            obj.getString("type");

            int level = Integer.parseInt(roleLevel);
            int vip = Integer.parseInt(roleVip);
            SDKInstance.getInstance().submitRoleData(roleId,roleName,level,groupId,groupName,vip,action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
