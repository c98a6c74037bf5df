// Stand-in for Play Billing 3.x (com.android.billingclient:billing): PurchasesUpdatedListener.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null when the flow ended without a purchase. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
