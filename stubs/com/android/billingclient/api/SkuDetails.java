// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails: only the product id.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
