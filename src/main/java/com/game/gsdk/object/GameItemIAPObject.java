/*
 * Immutable item: the constructor stores its seven strings in argument order and each getter
 * returns one of them unchanged. With no setters, an item keeps the values it was built with.
 */
package com.game.gsdk.object;

/**
 * One item the game asks to buy through GosuSDK.showIAP.
 */
public class GameItemIAPObject {
    private String mProductID;
    private String mProductName;
    private String mOrderId;
    private String mAmount;
    private String mServerId;
    private String mRoleId;
    private String mExtraInfo;

    /**
     * Values are stored as given, with no null or format check. The amount stays a string, so any
     * parsing is left to whoever reads it.
     */
    public GameItemIAPObject(String productId, String productName, String orderId, String amount, String serverId, String roleId, String extraInfo) {
        this.mProductID = productId;
        this.mProductName = productName;
        this.mOrderId = orderId;
        this.mAmount = amount;
        this.mServerId = serverId;
        this.mRoleId = roleId;
        this.mExtraInfo = extraInfo;
    }

    public String getmProductID() {
        return mProductID;
    }

    public String getmProductName() {
        return mProductName;
    }

    public String getmOrderId() {
        return mOrderId;
    }

    public String getmAmount() {
        return mAmount;
    }

    public String getmServerId() {
        return mServerId;
    }

    public String getmRoleId() {
        return mRoleId;
    }

    public String getmExtraInfo() {
        return mExtraInfo;
    }
}
