/*
 * One shared instance holds the Activity, the delegate and a single BillingClient. connect sets
 * all three and has to run before pay, because pay uses the client and delegate it leaves behind.
 * Each later connect replaces the Activity and delegate that pay's callbacks and
 * onPurchasesUpdated report to. A purchase reaches the delegate in two steps: pay reports only
 * failures before the purchase screen, and the outcome comes later through onPurchasesUpdated.
 */
package com.game.gapi.payment;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * Buys one Google Play in-app product for PaymentManager: connects to Play Billing, looks the
 * product up and launches the purchase, then hands the order id and purchase token on through
 * IapInitDelegate. The gateway checks the purchase (FinalizeIAP).
 * Failure codes: "BILLINGBEFORE:<response code>" before the purchase, "BILLINGPURCHASE:<response
 * code>" for the purchase itself (1 = cancelled by the user).
 */
public class GoogleIAP implements PurchasesUpdatedListener {
	/**
	 * volatile, so the double-checked lock in getInstance never hands out a half-built object.
	 */
	private static volatile GoogleIAP instance = null;
	private Activity mActivity;
	private BillingClient billingClient;
	private IapInitDelegate _delegate;

	public interface IapInitDelegate {
		void onBillingConnectSuccess();

		void onBillingConnectFailed();

		void onIapBeforePurchaseFailed(Integer errorCode, String messageCode, String message);

		void onIapPurchaseFailed(Integer errorCode, String messageCode, String message);

		void onIapPurchaseSuccess(String transactionId, String receiptData);
	}

	private GoogleIAP() {
	}

	public static GoogleIAP getInstance() {
		if (instance == null) {
			synchronized (GoogleIAP.class) {
				if (instance == null) {
					instance = new GoogleIAP();
				}
			}
		}
		return instance;
	}

	// The client is kept and its connection reused; a lost connection is made again here
	public void connect(Activity activity, final IapInitDelegate delegate) {
		this.mActivity = activity;
		this._delegate = delegate;
		if (billingClient == null) {
			// Built from the application context, so the client does not hold on to the Activity.
			// setListener(this) sends every purchase result to onPurchasesUpdated.
			billingClient = BillingClient.newBuilder(activity.getApplicationContext())
					.setListener(this)
					.enablePendingPurchases()
					.build();
		}
		// When the client is already connected, success is reported at once on the caller's
		// thread, and no new connection is started.
		if (billingClient.isReady()) {
			delegate.onBillingConnectSuccess();
			return;
		}
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					delegate.onBillingConnectSuccess();
				} else {
					Log.d("SDK:IAP", "onBillingSetupFinished:" + billingResult.getResponseCode());
					delegate.onBillingConnectFailed();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d("SDK:IAP", "onBillingServiceDisconnected");
			}
		});
	}

	public void pay(String productId) {
		// Only one product, of type INAPP, is queried, so this path does not sell subscriptions.
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId)
						.setProductType(BillingClient.ProductType.INAPP)
						.build()))
				.build();
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, final List<ProductDetails> productDetailsList) {
				int code = billingResult.getResponseCode();
				// An OK answer with no details is treated as ITEM_UNAVAILABLE. For example, an
				// unknown product id becomes code 4 and "BILLINGBEFORE:4", on the same path as any
				// other query error.
				if (code == BillingClient.BillingResponseCode.OK && (productDetailsList == null || productDetailsList.isEmpty())) {
					code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
				}
				if (code != BillingClient.BillingResponseCode.OK) {
					_delegate.onIapBeforePurchaseFailed(code, "BILLINGBEFORE:" + code, billingResult.getDebugMessage());
					return;
				}
				// The purchase screen is launched from the UI thread
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only the first details item is used; the query asked for a single
						// product.
						BillingFlowParams flowParams = BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(productDetailsList.get(0))
										.build()))
								.build();
						BillingResult launchResult = billingClient.launchBillingFlow(mActivity, flowParams);
						// An OK result only means the purchase screen opened. The purchase's
						// outcome arrives later in onPurchasesUpdated.
						if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							_delegate.onIapBeforePurchaseFailed(launchResult.getResponseCode(), "BILLINGBEFORE:" + launchResult.getResponseCode(), launchResult.getDebugMessage());
						}
					}
				});
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int code = billingResult.getResponseCode();
		// Only the first purchase is reported. An OK code with a null or empty list falls to the
		// failure branch as "BILLINGPURCHASE:0".
		if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
			Purchase purchase = purchases.get(0);
			_delegate.onIapPurchaseSuccess(purchase.getOrderId(), purchase.getPurchaseToken());
		} else {
			_delegate.onIapPurchaseFailed(code, "BILLINGPURCHASE:" + code, billingResult.getDebugMessage());
		}
	}
}
