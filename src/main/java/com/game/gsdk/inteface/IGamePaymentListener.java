package com.game.gsdk.inteface;

/**
 * Hears the end of one in-app purchase started through GosuSDK.showIAP.
 */
public interface IGamePaymentListener {
    void onPaymentSuccess(String message);

    void onPaymentError(String message);
}
