// Stand-in for Google Play Billing's ProductDetails: only the members GoogleIAP and the stand-in use.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
