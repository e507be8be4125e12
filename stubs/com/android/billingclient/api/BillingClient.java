// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which
// Maven Central does not serve: only the members GoogleIAP calls. Every product asked for is
// offered, and a billing flow ends unpaid (USER_CANCELED), since nobody pays on this machine;
// only a test may put in a buyer who pays. Callbacks arrive on the main thread, as Play's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    /** The buyer's side of a billing flow: a Purchase, or null when the buyer does not pay. */
    public interface Buyer {
        Purchase buy(ProductDetails product) throws JSONException;
    }

    public static Buyer buyer = product -> null;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId));
        }
        main.post(() -> detailsListener.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.DEVELOPER_ERROR), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready || params.products.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        ProductDetails product = params.products.get(0).productDetails;
        main.post(() -> {
            Purchase purchase;
            try {
                purchase = buyer.buy(product);
            } catch (JSONException e) {
                purchase = null;
            }
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
            }
        });
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
