// Stand-in for Play Billing 3.x (com.android.billingclient:billing): SkuDetailsResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
