/*
 * Bridges the game layer to GosuSDK login and payment, and to GTrackingManager analytics, through
 * one lazily built shared instance. onInit must run first: it stores the activity, registers the
 * login callbacks, loads the XOR-masked config into the static gameInfo, opens storage and queries
 * channel config. login and logout keep the caller's listener in fields that the SDK callbacks
 * read later, so only the latest one is notified; pay captures its listener directly. Tracking
 * helpers parse small JSON strings from the game and forward events. checkVersion posts device and
 * version JSON on a worker thread and answers on the UI thread.
 */
package us.brivitra.fix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.game.gsdk.inteface.IGameOauthListener;
import com.game.gsdk.inteface.IGamePaymentListener;
import com.game.gsdk.object.GameItemIAPObject;
import com.game.gsdk.utils.GosuSDK;
import com.game.gstracking.GTrackingManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.brivitra.MainActivity;
import us.brivitra.interaction.DataStorage;
import us.brivitra.interaction.view.WebPage;
import us.brivitra.net.HttpClient;
import us.brivitra.net.MyCB;
import us.brivitra.net.MyMD5;
import us.brivitra.net.MyRequest;
import us.brivitra.net.message.KVPair;
import us.brivitra.net.message.PayProductInfo;
import us.brivitra.net.message.QueryChannelConfigResponse;
import us.brivitra.utils.LogUtil;

public class SDKInstance {

    private static final String TAG = "SDKInstance";
    private static volatile SDKInstance instance = null;
    /**
     * Keyed by product id and filled only by initChannelConfig; getPorductInfo reads it.
     */
    private final HashMap<String,PayProductInfo> mProductMaps = new HashMap<>();

    private MainActivity mContext;
    private MyCB.LoginListener loginListener;
    private MyCB.LogoutListener logoutListener;
    /**
     * Both are static and shared by every caller; gameInfo stays empty until onInit runs
     * gameInfo.onInit.
     */
    public  static DataStorage storage = new DataStorage();
    public static GameInfo gameInfo = new GameInfo();
    public JSONObject checkVersionBody;
    
    public Hashtable<String,String> cpInfo;
    public MyCB.PayListener payCallBack;


    /**
     * Double-checked locking; instance is volatile so another thread never sees a half-built
     * instance.
     */
    public static SDKInstance getInstance() {

        if (instance == null) {
            synchronized (SDKInstance.class) {
                if (instance == null) {
                    instance = new SDKInstance();
                }
            }
        }

        return instance;
    }


    /**
     * Order matters. mContext is set before initSdk, which passes it to onlyInitSdk. The ad id
     * client starts before gameInfo.onInit, whose device step reads the ad id. storage.init comes
     * after gameInfo.onInit because its name joins the package name and appId with no separator,
     * so an empty appId leaves just the package name.
     */
    public void onInit(final MainActivity context, final String fileName) {
        mContext = context;

        initSdk();
        AdvertisingIdClient.initAdId(context);
        gameInfo.onInit(context,fileName);
        storage.init(context,context.getPackageName() + gameInfo.appId);
        MyRequest.create().queryChannelConfig(new MyCB.RequestCallback2() {
            @Override
            public void onResponse(int code) {
                // 首次启动数据上报
                DataStorage dataStorage = SDKInstance.storage;
                // readData defaults to true, so on the first run with no stored flag the flag is
                // written false and "Install" is tracked once. The response code is ignored, so
                // this happens whatever the query returned.
                if (dataStorage.readData("isFirstStart",true)) {
                    dataStorage.saveData("isFirstStart",false);
                    analytics("Install");
                }
            }
        });
    }

    /**
     * Registers the oauth listener before onlyInitSdk and uses mContext, so it relies on onInit
     * having stored the activity first.
     */
    public void initSdk(){
        GosuSDK.getInstance().setOauthListener(new IGameOauthListener()
        {
            @Override
            public void onLoginSuccess(String id, String token, String username)
            {
                // The listeners stay null until login or logout is called, and events before then
                // reach only the log. onLoginSucceed takes the username first and the id second.
                if (loginListener != null) {
                    loginListener.onLoginSucceed(username,id);
                }

                GTrackingManager.getInstance().trackingStartTrial();
                Log.d(TAG, "Login success: " + token);
            }

            @Override
            public void onLogout(){
                if (logoutListener != null) {
                    logoutListener.success();
                }
            }

            @Override
            public void onError(){
                if (loginListener != null) {
                    loginListener.onLoginFailed("login failed");
                }
                Log.d(TAG,"OnError");
            }

            @Override
            public void onDeleteAccount(String msg){
                Log.d(TAG,"Account deleted successfully!");
            }
        });
        Log.d(TAG, "start init gosusdk");
        GosuSDK.getInstance().onlyInitSdk(mContext);
    }


    /**
     * setLang runs for every language, so the last key in app_langs wins. cpInfo is replaced
     * whole. The product map is cleared and refilled, with a later duplicate id overwriting an
     * earlier one.
     */
    public void initChannelConfig(QueryChannelConfigResponse resp){
        List<KVPair> langs = resp.body().app_langs;
        for (int i = 0; i < langs.size(); i++) {
            setLang(langs.get(i).key);
        }
        List<KVPair> params = resp.body().channel_params;
        Hashtable<String, String> channelParams = new Hashtable<String, String>();
        for (int i = 0; i < params.size(); i++) {
            KVPair item = params.get(i);
            channelParams.put(item.key, item.value);
        }
        SDKInstance.getInstance().cpInfo = channelParams;

        // 商品映射表
        mProductMaps.clear();
        List<PayProductInfo> products = resp.body().channel_products;
        for (int i = 0; i < products.size(); i++) {
            PayProductInfo item = products.get(i);
            mProductMaps.put(item.id,item);
        }
    }

    /**
     * The Hashtable rejects null keys and values; the map becomes one JSON object string, while
     * the one-argument form below sends "{}".
     */
    public void analytics(String type,Hashtable<String,Object> data) {
        GTrackingManager.getInstance().trackingEvent(type, new JSONObject(data).toString());
    }

    public void analytics(String type) {
        GTrackingManager.getInstance().trackingEvent(type, "{}");
    }

    public void tutorial(){
        GTrackingManager.getInstance().trackingTutorialCompleted();
    }

    /**
     * All three keys are required: getString throws for any missing key, the exception is caught
     * and printed, and no event is sent.
     */
    public void doneNRU(String info){
        try {
            JSONObject jsonObject = new JSONObject(info);
            String zoneId = jsonObject.getString("serverID");
            String uid = jsonObject.getString("roleID");
            String roleName = jsonObject.getString("roleName");
            Log.d(TAG,"doneNRU:"+uid);
            GTrackingManager.getInstance().doneNRU(zoneId,uid,roleName);
        }catch (JSONException e){ e.printStackTrace();}
    }

    public void vipLevel(String info){
        try {
            JSONObject jsonObject = new JSONObject(info);
            String vipLevel = jsonObject.getString("vipLevel");
            String jsonContent = jsonObject.getString("jsonContent");
            Log.d(TAG,"vipLevel:"+vipLevel);
            // The event name appends the raw value, so vipLevel "3" becomes "user_vip3";
            // jsonContent is passed on as a string, not re-parsed.
            GTrackingManager.getInstance().trackingEvent("user_vip"+vipLevel,jsonContent);
        }catch (JSONException e){ e.printStackTrace();}
    }

    public void level(String info){
        try {
            JSONObject jsonObject = new JSONObject(info);
            String level = jsonObject.getString("level");
            String jsonContent = jsonObject.getString("jsonContent");
            Log.d(TAG,"level:"+level);
            // Same pattern as vipLevel: level "10" becomes the event "user_lv10".
            GTrackingManager.getInstance().trackingEvent("user_lv"+level,jsonContent);
        }catch (JSONException e){ e.printStackTrace();}
    }

    public void quanapdau(String info){
        try {
            JSONObject jsonObject = new JSONObject(info);
            String jsonContent = jsonObject.getString("jsonContent");
            GTrackingManager.getInstance().trackingEvent("Quanapdau",jsonContent);
        }catch (JSONException e){ e.printStackTrace();}

    }



    public void submitRoleData(String roleId, String roleName, int roleLevel, String groupId, String groupName, int roleVip, String type) {
    }

    public void trackStartExtractData(MainActivity activity){
    }
    public void trackFinishExtractData(){
    }


    
    // 通过游戏的商品id获取物品信息
    public PayProductInfo getPorductInfo(String productId) {
        // Returns null for an unknown id, or for any id before initChannelConfig has run.
        return mProductMaps.get(productId);
    }

    //setting语言参数
    public void setLang(String lang){
       gameInfo.setLang(lang);
    }

    // 获取设备id
    public String getDeviceId(){
        return MyDevice.getDeviceId();
    }

    // 获取设备型号
    public String getModel(){
        return MyDevice.getModel();
    }
    // 获取IDFA
    public String getIdfa() { return MyDevice.getIdfa();}

    /**
     * WebPage receives the URL under the extra "param"; mContext must already be set by onInit.
     */
    public void openUrl(String url){
        Intent intent = new Intent();
        intent.putExtra("param",url);
        intent.setClass(mContext,WebPage.class);
        mContext.startActivity(intent);
    }

    /**
     * Wraps an ACTION_VIEW intent in a chooser, so the user picks the app that opens the URL.
     */
    public void openBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mContext.startActivity(Intent.createChooser(intent, "Please select a browser"));
    }

    /**
     * Reads the asset into one buffer sized by available(). The first byte is both the mask and
     * the header length: the first head+1 bytes are skipped and every later byte is XORed with
     * head. For example, with head 2, indices 0 to 2 are dropped and each byte from index 3 is
     * XORed with 2. The result is decoded as UTF-8. Any exception returns null, including an empty
     * asset, where reading buffer[0] fails.
     */
    public String getEntryptStr(Context context,String assetPath){
        try {
            InputStream ips = context.getAssets().open(assetPath);
            int size = ips.available();
            byte[] buffer = new byte[size];
            ips.read(buffer);
            byte head = buffer[0];
            int offset = head + 1;
            byte[] b = new byte[size - offset];
            for(int i = offset; i < size; i++){
                b[i - offset] = (byte)(buffer[i] ^ head);
            }
            String text = new String(b,StandardCharsets.UTF_8);
            ips.close();
            return text;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void checkVersion(MyCB.CheckVersionListener listener) {
        // The network call runs off the UI thread. If building params throws, the partly filled
        // params are posted anyway. The result, null on failure, is always handed to the listener
        // on the UI thread, so the listener must accept null.
        new  Thread() {
            @Override
            public void run() {
                JSONObject parms = new JSONObject();
                try {
                    parms.put("device_info",gameInfo.getDeviceJson());
                    parms.put("version_info",gameInfo.getVersionJson());
                    parms.put("auth_key",getAuthKey(MyDevice.getDeviceId()));
                    LogUtil.i(TAG,parms.toString());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject json = HttpClient.post(gameInfo.enterUrl + "/entry/check_version.do",parms.toString());
                if (json == null){
                    LogUtil.e(TAG,"checkVersion load error: " +gameInfo.enterUrl + "/entry/check_version.do" + parms.toString());
                }else {
                    LogUtil.e(TAG,"checkVersion load success: " + json.toString());
                }
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(json);
                    }
                });
            }
        }.start();

    }

    /**
     * pre and last are random hex digits chosen once and used in both rounds. Each round drops the
     * first character of the MD5 result, prepends pre, cuts to 31 characters and appends last, so
     * a 32-character digest yields 32 characters. The second round hashes the first round's
     * output. With a random pre and last, repeated calls on the same input give different keys.
     */
    public String getAuthKey(String info) { // "A" + 32位
      MyMD5 md5 = new MyMD5();
      String str = "0123456789ABCDEF";
      char pre = str.charAt((int)(Math.random() * 16));
      char last =  str.charAt((int)(Math.random() * 16));
      String rst = md5.md5(info).substring(1); // 31
      rst = (pre + rst).substring(0,31) + last; // 31 + 1 = 32
      rst = md5.md5(rst).substring(1); // 31
      rst = (pre + rst).substring(0,31) + last; // 32
        
      return "A" + rst; 
    }


    // 登录
    public void login(MainActivity activity, MyCB.LoginListener listener) {
        this.loginListener  = listener;
        GosuSDK.getInstance().showSignIn();
    }

    public void logout(MainActivity activity, MyCB.LogoutListener listener) {
        this.logoutListener = listener;
        GosuSDK.getInstance().logout();
    }

    // 充值
    public void pay(MainActivity activity, String order, MyCB.PayListener listener) {
        // The field is assigned before parsing, so it holds this listener even when the order
        // cannot be read.
        payCallBack = listener;
        try {
            // Every key is required: a missing one throws JSONException, which is caught, so
            // showIAP is never called and the listener is never told.
            JSONObject orderInfo = new JSONObject(order);
            String itemId = orderInfo.getString("productId");
            String itemName = orderInfo.getString("productName");
            String price = orderInfo.getString("amount");
            String orderId = orderInfo.getString("orderID");
            String server = orderInfo.getString("serverId");
            String uid = orderInfo.getString("characterID");
            String jsonContent = orderInfo.getString("extraInfo");

            // The constructor takes orderId before price, which differs from the order the values
            // were read in.
            GameItemIAPObject gsdkOrder = new GameItemIAPObject(itemId, itemName, orderId, price, server, uid, jsonContent);
            GosuSDK.getInstance().showIAP(gsdkOrder, new IGamePaymentListener() {
                @Override
                public void onPaymentSuccess(String message) {
                    Log.d(TAG, "message:" + message);
                    JSONObject result = new JSONObject();
                    try {
                        result.put("action","PayResult");
                        result.put("code","0");
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onPaySucceed();
                    }
                }

                @Override
                public void onPaymentError(String error){
                    Log.d(TAG, "message:" + error);
                    if (listener != null) {
                        listener.onPayFailed(error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to GosuSDK unfiltered.
        GosuSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onWindowFocusChanged(boolean hasFocus) {

    }

    public void onDestroy() {

    }


}
