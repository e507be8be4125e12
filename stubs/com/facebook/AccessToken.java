/*
 * Stand-in for the Facebook Android SDK's AccessToken. The stand-in LoginManager issues one for
 * the device's Facebook account (its user id is that account's e-mail here); it stays current
 * until logOut, and the Graph stand-in (GraphRequest) answers only for the current token.
 */
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
