/*
 * Starts an SDK payment with the raw message from the game and reports the result to JavaScript on
 * the sendToJS_PayResult channel. A success sends code "0". A failure sends code "2" together with
 * the SDK's error text. A cancel sends nothing, and the receipt-commit entry point does no work.
 */
package us.brivitra.interaction;

import android.content.Context;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

import us.brivitra.MainActivity;
import us.brivitra.fix.SDKInstance;
import us.brivitra.net.MyCB;
import us.brivitra.utils.LogUtil;

public class PayWrapper {
    private static final String TAG = "PayWrapper";
    public static void Pay(final MainActivity activity, String message,final EgretNativeAndroid nativeAndroid){

        // The message is passed to the SDK unparsed, so its fields are read only by the SDK's pay
        // method.
        SDKInstance.getInstance().pay(activity, message, new MyCB.PayListener() {
            @Override
            public void onPaySucceed() {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("action", "PayResult");
                    obj.put("code", "0");
                    LogUtil.d("PayWrapper", "pay success");
                    nativeAndroid.callExternalInterface("sendToJS_PayResult", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPayFailed(String error) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("action", "PayResult");
                    obj.put("code", "2");
                    obj.put("reason", error);
                    nativeAndroid.callExternalInterface("sendToJS_PayResult", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPayCanceled() {

            }

            
        });
    }

    public static void PayCommitReceipt(Context context){}

}
