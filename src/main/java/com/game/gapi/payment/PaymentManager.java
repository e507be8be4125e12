/*
 * Runs one in-app payment at a time: the caller fills the public order fields, calls showIAP, and
 * gets the outcome through an iPaymentListener. showIAP validates the fields and starts a
 * background init request. The first returned init entry then picks either onShowPay, where the
 * caller finishes through payWallet or cancelPayment, or a Google Play purchase. Both purchase
 * paths end in verifyServer. The internal _delegate listener wraps every outcome: each terminal
 * outcome calls destroy() to free the single slot and swaps the message for a LanguageManager
 * translation of messageCode.
 */
package com.game.gapi.payment;

import android.app.Activity;
import android.util.Log;

import com.game.gapi.LanguageManager;
import com.game.gapi.NetworkManager;
import com.game.gapi.entity.IAPResponse;
import com.game.gapi.interfaces.iPaymentListener;
import com.game.gapi.interfaces.iRequestCallbackListener;
import com.game.gsdk.screen.payment.PaymentScreen;
import com.game.gsdk.utils.GameConstant;
import com.game.gsdk.utils.GameUtils;
import com.game.gstracking.GTrackingManager;

import java.util.ArrayList;
import java.util.List;

public class PaymentManager {
	/**
	 * Non-null while a payment is open; create() refuses to hand out a second instance until
	 * destroy() sets this back to null.
	 */
	private static volatile PaymentManager instance = null;
	Activity mActivity;

	public PaymentScreen paymentScreen;

	public String clientID;
	public String deviceID;

	public String productID;
	public String amount;
	public String productName;
	public String serverId;
	public String gameId;
	public String userName;
	public String roleId;
	public String extraInfo;
	public String nationalId;
	public String accessToken;
	public String secrectKey;
	public String partnerID;
	public String currencyUnit;
	public String channelID;
	public String packageName;
	public String customerId;
	public String platform;
	public String orderID = "";
	public String serviceEmail = "";
	private String transactionId;
	private String receiptData = "";
	private String resultCode = "1";
	private String errorMessage = "succeed";
	public List<IAPResponse.InitData> initDataList = new ArrayList<IAPResponse.InitData>();

	private PaymentManager() {
	}

	// Only one payment may be in progress; the instance is released by destroy()
	public static PaymentManager create() throws Exception {
		// This check throws instead of returning the open instance, so a caller can't join a
		// payment already in progress.
		if (instance != null) {
			throw new Exception("Payment is being processed");
		}
		synchronized (PaymentManager.class) {
			if (instance == null) {
				instance = new PaymentManager();
			}
		}
		return instance;
	}

	public String getSignature() {
		try {
			// String concatenation turns a null field into the text "null", so unset fields still
			// yield a hash; only an exception from MD5 gives "".
			return GameUtils.MD5(amount + productID + gameId + roleId + userName + secrectKey);
		} catch (Exception ex) {
		}
		return "";
	}

	/**
	 * Unlike getSignature, this hash covers orderID, so it changes with each order.
	 */
	public String getFilnalSignature() {
		try {
			return GameUtils.MD5(userName + clientID + orderID + secrectKey);
		} catch (Exception ex) {
		}
		return "";
	}

	public void showIAP(Activity mActivity, iPaymentListener delegate) {
		LanguageManager lm = LanguageManager.getInstance();
		lm.setLanguage(mActivity, GameConstant.sdk_language);
		try {
			// A null delegate keeps the previous _delegateCallback instead of clearing it.
			if (delegate != null) {
				_delegateCallback = delegate;
			}
			// A failed check jumps to the catch before the network thread starts; the reported
			// text is the translation of "APP-1", not the exception message.
			this.validate();
			this.mActivity = mActivity;
			// The init request runs on a plain thread, so the callbacks below arrive off the UI
			// thread.
			Thread thread = new Thread(() -> NetworkManager.getInstance().iapInit(PaymentManager.this, new iRequestCallbackListener() {

				@Override
				public void onResponseSuccess(Object obj) {
					try {
						IAPResponse response = (IAPResponse) obj;
						// An empty list is thrown to the catch and reported as verify failure -81,
						// which also releases the instance.
						if (response.initDataList.isEmpty()) {
							throw new Exception("Transaction is empty");
						}
						GTrackingManager.getInstance().checkout(orderID, productID, amount, currencyUnit, customerId);
						initDataList = response.initDataList;
						// Only the first entry counts: status 1 hands control to the caller
						// through onShowPay, and any other status starts the Google Play purchase.
						if (initDataList.get(0).status == 1) {
							_delegate.onShowPay();
						} else {
							PaymentManager.this.showInAppPurchase();
						}
					} catch (Exception ex) {
						_delegate.onServerVerifyFailed(-81, "BEFOREVerify:-81", "BEFOREVerify:-81");
					}
				}

				@Override
				public void onResponseFailed(Object obj) {
					IAPResponse response = (IAPResponse) obj;
					_delegate.onServerInitFailed(response.getCode(), response.getMessage(), response.getMsgCode());
				}
			}));
			thread.start();
		} catch (Exception ex) {
			_delegate.onAppFailed(-1, "APP-1", ex.getMessage());
		}
	}

	public void showInAppPurchase() {
		// The init callback runs on a background thread, so billing is connected on the activity's
		// UI thread.
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GoogleIAP.getInstance().connect(mActivity, new GoogleIAP.IapInitDelegate() {

					@Override
					public void onBillingConnectSuccess() {
						// The purchase can only start once billing has connected; a successful
						// purchase then goes on to server verification.
						GoogleIAP.getInstance().pay(productID);
						Log.d("SDK:IAP", "onBillingConnectSuccess");
					}

					@Override
					public void onBillingConnectFailed() {
						_delegate.onAppFailed(-98, "BILLING:-98", "BILLING:-98");
					}

					@Override
					public void onIapBeforePurchaseFailed(Integer errorCode, String messageCode, String message) {
						_delegate.onAppFailed(errorCode, messageCode, message);
					}

					@Override
					public void onIapPurchaseFailed(Integer errorCode, String messageCode, String message) {
						_delegate.onAppFailed(errorCode, messageCode, message);
					}

					@Override
					public void onIapPurchaseSuccess(String transactionId, String receiptData) {
						PaymentManager.this.verifyServer(transactionId, receiptData);
					}
				});
			}
		});
	}

	public void payWallet(IAPResponse.InitData data) {
		// The wallet path skips Google Play: the entry's transactionID and its h value are sent as
		// the receipt.
		this.verifyServer(data.transactionID, data.h);
	}

	private void verifyServer(final String transactionId, String receiptData) {
		// These are stored on the instance before iapVerify is given this manager, so
		// getTransactionId and getReceiptData return the values being verified.
		this.transactionId = transactionId;
		this.receiptData = receiptData;
		NetworkManager.getInstance().iapVerify(PaymentManager.this, new iRequestCallbackListener() {
			@Override
			public void onResponseSuccess(Object obj) {
				IAPResponse response = (IAPResponse) obj;
				// The purchase is tracked for every successful response, before its code is
				// checked.
				GTrackingManager.getInstance().purchase(orderID, transactionId, productID, amount, currencyUnit, customerId);

				try {
					// A non-200 code goes to the catch and is reported as a failure with the
					// message "Error".
					if (response.getCode() != 200) {
						throw new Exception("Error");
					}
					_delegate.onServerVerifySuccess(200, response.getMsgCode(), payWithW);
				} catch (Exception ex) {
					_delegate.onServerVerifyFailed(response.getCode(), response.getMsgCode(), ex.getMessage());
				}
			}

			@Override
			public void onResponseFailed(Object obj) {
				IAPResponse response = (IAPResponse) obj;
				_delegate.onServerVerifyFailed(response.getCode(), response.getMsgCode(), response.getMsgCode());
			}
		});
	}

	private void validate() throws Exception {
		// clientID, userName and customerId must each be non-null and non-empty.
		if (this.clientID == null || this.clientID.isEmpty())
			throw new Exception("ClientID can not empty");
		if (this.userName == null || this.userName.isEmpty()) {
			throw new Exception("Username can not empty");
		}
		if (this.customerId == null || this.customerId.isEmpty()) {
			throw new Exception("Username can not empty");
		}
	}

	public void cancelPayment() {
		// A cancel is reported as verify failure -2, which also calls destroy().
		_delegate.onServerVerifyFailed(-2, "BILLINGPURCHASE:1", "BILLINGPURCHASE:1");
	}

	public void destroy() {
		instance = null;
	}

	/**
	 * Every failure and success calls destroy() before forwarding; onShowPay does not, so the
	 * payment stays open until payWallet or cancelPayment ends it.
	 */
	private iPaymentListener _delegate = new iPaymentListener() {
		@Override
		public void onAppFailed(Integer errorCode, String messageCode, String message) {
			destroy();
			_delegateCallback.onAppFailed(errorCode, messageCode, LanguageManager.getInstance().translate(messageCode));
		}

		@Override
		public void onServerInitFailed(Integer errorCode, String messageCode, String message) {
			destroy();
			_delegateCallback.onServerInitFailed(errorCode, messageCode, LanguageManager.getInstance().translate(messageCode));
		}

		@Override
		public void onShowPay() {
			_delegateCallback.onShowPay();
		}

		@Override
		public void onServerVerifyFailed(Integer errorCode, String messageCode, String message) {
			destroy();
			_delegateCallback.onServerVerifyFailed(errorCode, messageCode, LanguageManager.getInstance().translate(messageCode));
		}

		@Override
		public void onServerVerifySuccess(Integer errorCode, String messageCode, boolean payWithW) {
			destroy();
			String msg = LanguageManager.getInstance().translate(messageCode);
			// Payments made with W use their own message key
			if (payWithW)
				msg = LanguageManager.getInstance().translate(messageCode + "W");
			_delegateCallback.onServerVerifySuccess(errorCode, msg, payWithW);
		}
	};

	public String getTransactionId() {
		// Gives "" until verifyServer has stored a transaction ID.
		return (this.transactionId == null) ? "" : this.transactionId;
	}

	public String getReceiptData() {
		return this.receiptData;
	}

	public String getResultCode() {
		return this.resultCode;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * Field initializers run in order, so this starts as the internal _delegate listener; showIAP
	 * replaces it when it is given a non-null listener.
	 */
	private iPaymentListener _delegateCallback = _delegate;

	/**
	 * Sent with every verify success; it picks the "W" message key above.
	 */
	public boolean payWithW = false;
}
