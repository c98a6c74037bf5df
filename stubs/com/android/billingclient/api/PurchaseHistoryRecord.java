// Stand-in for Play Billing 3.x (com.android.billingclient:billing): PurchaseHistoryRecord.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String sku;

    public PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
