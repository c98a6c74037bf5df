// Stand-in for Play Billing 3.x (com.android.billingclient:billing): SkuDetails, one entry of
// the stand-in's catalog (classpath resource billing/catalog.json).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /** Formatted price, e.g. "$4.99". */
    public String getPrice() {
        return price;
    }
}
