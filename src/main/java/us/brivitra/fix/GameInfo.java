/*
 * Holds the app's configuration and the device and version records sent to the server. onInit must
 * run once before the getters. It records the asset name, reads the XOR-masked asset through
 * SDKInstance.getEntryptStr into the public fields, and snapshots device data from MyDevice. It
 * then builds an AppVersionInfo from the loaded appId, channel and version numbers. getDeviceJson
 * and getVersionJson turn those records into JSONObjects for requests such as checkVersion.
 * Missing config keys become empty strings, and read or parse failures are printed rather than
 * thrown.
 */
package us.brivitra.fix;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import us.brivitra.net.message.AppVersionInfo;
import us.brivitra.net.message.DeviceInfo;

/// 配置文件
public class GameInfo {
    /**
     * Starts as "10001" from the constructor; nothing shown here changes it.
     */
    public String userId;
    
    /**
     * Stays null until onInit loads the config; after that it holds the config string, or "" when
     * the key is missing.
     */
    public String appId = null;
    public String appKey = null;
    public String mainUrl;
    public String channel;
    public String enterUrl;
    public String host;
    public int port;
    public short majorVersion;
    public short minorVersion;
    public short revisionVersion;

    private String configName;
    private DeviceInfo mDeviceInfo;
    private AppVersionInfo mVersionInfo;

    public GameInfo() {
        mDeviceInfo = new DeviceInfo();
        mVersionInfo = new AppVersionInfo();
        userId = "10001";
    }

    public void onInit(Context context, String fileName) {
        // Must be set before loadConfigInfo, because getSdkJson reads configName to find the
        // asset.
        configName = fileName;
        loadConfigInfo(context);
        initDeviceInfo(context);
        // Runs after loadConfigInfo because it reads appId, channel and the three version shorts
        // that loading fills in.
        initVersionInfo();
    }

    /**
     * Fields are read in order inside one try. A missing "port" makes getJsonValue return "",
     * which Integer.parseInt rejects, so the run stops there: the strings read before it are kept,
     * while port and the three version shorts stay 0.
     */
    private void loadConfigInfo(Context context) {
        JSONObject sdkInfo = getSdkJson(context);
        try {
            appId = getJsonValue(sdkInfo,"appId");
            appKey = getJsonValue(sdkInfo,"appKey");
            channel = getJsonValue(sdkInfo,"channel");
            mainUrl = getJsonValue(sdkInfo,"mainUrl");
            enterUrl = getJsonValue(sdkInfo,"enterUrl");
            host = getJsonValue(sdkInfo,"host");
            port = Integer.parseInt(getJsonValue(sdkInfo,"port"));
            majorVersion = Short.parseShort(getJsonValue(sdkInfo,"majorVersion"));
            minorVersion = Short.parseShort(getJsonValue(sdkInfo,"minorVersion"));
            revisionVersion = Short.parseShort(getJsonValue(sdkInfo,"revisionVersion"));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 both for a missing key and for a value getInt cannot read as a number, so a stored
     * 0 cannot be told apart from either case.
     */
    public int getJsonValueInt(JSONObject sdkJson,String key) {
        try {
            if (sdkJson != null && sdkJson.has(key)) {
                return sdkJson.getInt(key);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Gives "" for a null object, a missing key or a read error, so callers never receive null
     * from it.
     */
    public String getJsonValue(JSONObject sdkJson,String key) {
        try {
            if (sdkJson != null && sdkJson.has(key)) {
                return sdkJson.getString(key);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initDeviceInfo(Context context) {
        MyDevice.init(context);
        mDeviceInfo.device_id = MyDevice.getDeviceId();
        mDeviceInfo.locale =MyDevice.getCountry();
        mDeviceInfo.language = MyDevice.getLanguage();
        mDeviceInfo.model = MyDevice.getModel();
        mDeviceInfo.os = MyDevice.getOS();
        mDeviceInfo.imei = MyDevice.getIMEI();
        mDeviceInfo.ip = MyDevice.getIp();
        mDeviceInfo.mac = MyDevice.getMac();
        mDeviceInfo.idfa = MyDevice.getIdfa();
    }

    /**
     * Re-reads the ad id on every call, so the returned object carries the current value rather
     * than the one captured in onInit.
     */
    public DeviceInfo getDeviceInfo(){
        mDeviceInfo.idfa = MyDevice.getIdfa();
        return mDeviceInfo;
    }

    public JSONObject getDeviceJson() {
        JSONObject deviceJson = new JSONObject();
        try {
            DeviceInfo info = getDeviceInfo();
            deviceJson.put("device_id",info.device_id);
            deviceJson.put("locale","");
            deviceJson.put("language","");
            deviceJson.put("model",info.model);
            deviceJson.put("os",info.os);
            deviceJson.put("imei","");
            deviceJson.put("ip","");
            deviceJson.put("mac","");
            deviceJson.put("idfa",info.idfa);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceJson;
    }

    /**
     * appId must hold a decimal number here; an empty appId, as a missing or unreadable config
     * leaves it, gives app_id 0. app_lang is "zh-cn" until setLang sets another.
     */
    private void initVersionInfo() {
        mVersionInfo.app_id = appId.isEmpty() ? 0 : Long.parseLong(appId);
        if (mVersionInfo.app_lang == null) {
            mVersionInfo.app_lang = "zh-cn";
        }
        mVersionInfo.major_version = majorVersion;
        mVersionInfo.minor_version = minorVersion;
        mVersionInfo.revision_version = revisionVersion;
        mVersionInfo.channel = channel;
        mVersionInfo.ext = String.format("ad_channel=%s&ad_active=%s",
                "",
                "");
    }
    
    public void setLang(String lang) {
        mVersionInfo.app_lang = lang;
    }

    /**
     * Rebuilds the version info on each call, so later setLang or appId changes show up. onInit
     * must have run first, since a null appId makes isEmpty throw.
     */
    public AppVersionInfo getVersionInfo(){
        initVersionInfo();
        return mVersionInfo;
    }

    public JSONObject getVersionJson() {
        JSONObject verJson = new JSONObject();
        try {
            AppVersionInfo info = getVersionInfo();
            verJson.put("app_id",info.app_id);
            verJson.put("app_lang","");
            verJson.put("channel",info.channel);
            verJson.put("major_version",info.major_version);
            verJson.put("minor_version",info.minor_version);
            verJson.put("revision_version",info.revision_version);
            verJson.put("ext","");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return verJson;
    }

    /**
     * A null from getEntryptStr, or text that is not valid JSON, yields an empty object, so every
     * config key then reads as "".
     */
    public JSONObject getSdkJson(Context context){
        String entryptStr = SDKInstance.getInstance().getEntryptStr(context,configName);
        if (entryptStr != null) {
            try {
                return new JSONObject(entryptStr); 
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }
}
