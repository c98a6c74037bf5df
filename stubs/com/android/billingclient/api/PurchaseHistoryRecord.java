// Stand-in for Play Billing 3.x (com.android.billingclient:billing): PurchaseHistoryRecord.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;
    private final String purchaseToken;

    public PurchaseHistoryRecord(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
