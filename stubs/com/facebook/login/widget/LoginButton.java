/*
 * Stand-in for the Facebook Android SDK's LoginButton; the SDK only declares a field of this type.
 */
package com.facebook.login.widget;

public class LoginButton {
}
