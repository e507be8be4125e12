/*
 * Stand-in for the attribution SDK's AppsFlyerConversionListener; nothing here listens.
 */
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
