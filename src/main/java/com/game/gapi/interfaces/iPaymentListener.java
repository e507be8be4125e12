package com.game.gapi.interfaces;

/**
 * The steps of a purchase that PaymentManager reports.
 */
public interface iPaymentListener {
	void onAppFailed(Integer code, String msgCode, String msg);

	void onServerInitFailed(Integer code, String msgCode, String msg);

	void onShowPay();

	void onServerVerifyFailed(Integer code, String msgCode, String msg);

	void onServerVerifySuccess(Integer code, String msgCode, boolean payWithW);
}
