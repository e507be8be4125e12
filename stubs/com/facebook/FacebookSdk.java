/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (only the members the SDK calls): holds the
 * app id that logins are made for.
 */
package com.facebook;

public final class FacebookSdk {
    private static volatile String applicationId = "";

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
