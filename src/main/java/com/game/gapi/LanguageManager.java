package com.game.gapi;

import android.app.Activity;

import com.game.gsdk.R;

/**
 * Turns the payment flow's message codes into the SDK's texts. A code may end in "W" (a payment
 * with W): a success with W has its own text, other codes share theirs. A code it does not know is
 * handed back as it is.
 */
public class LanguageManager {
	private static volatile LanguageManager instance = null;
	private Activity mActivity;

	private LanguageManager() {
	}

	public static LanguageManager getInstance() {
		if (instance == null) {
			synchronized (LanguageManager.class) {
				if (instance == null) {
					instance = new LanguageManager();
				}
			}
		}
		return instance;
	}

	// The texts are string resources, so they follow the Activity's locale, which
	// GosuSDK.setLanguage sets from the same language
	public void setLanguage(Activity activity, String language) {
		this.mActivity = activity;
	}

	public String translate(String msgCode) {
		if (msgCode == null || mActivity == null) {
			return msgCode;
		}
		boolean withW = msgCode.endsWith("W");
		String code = withW ? msgCode.substring(0, msgCode.length() - 1) : msgCode;
		switch (code) {
			case "APP-1":
				return mActivity.getString(R.string.txt_pay_app_1);
			case "BEFOREVerify:-81":
				return mActivity.getString(R.string.txt_pay_before_verify);
			case "BILLING:-98":
				return mActivity.getString(R.string.txt_pay_billing);
			case "BILLINGPURCHASE:1":
				return mActivity.getString(R.string.txt_pay_cancelled);
			case "APPIAPINIT:-98":
				return mActivity.getString(R.string.txt_pay_app_init);
			case "APPIAPVERIFY:-99":
				return mActivity.getString(R.string.txt_pay_app_verify);
			case "SVIAPVERIFY:200":
				return mActivity.getString(withW ? R.string.txt_pay_success_w : R.string.txt_pay_success);
		}
		// Codes of the form "<source>:<number>" carry the number into the text
		String source = code.substring(0, code.indexOf(':') + 1);
		String number = code.substring(source.length());
		switch (source) {
			case "SVIAPINIT:":
				return mActivity.getString(R.string.txt_pay_server_init, number);
			case "SVIAPVERIFY:":
				return mActivity.getString(R.string.txt_pay_server_verify, number);
			case "BILLINGBEFORE:":
				return mActivity.getString(R.string.txt_pay_billing_before, number);
			case "BILLINGPURCHASE:":
				return mActivity.getString(R.string.txt_pay_billing_purchase, number);
		}
		return msgCode;
	}
}
