// Stand-in for billing-ktx 3.x (com.android.billingclient:billing-ktx): the suspend
// queryPurchaseHistory extension and its PurchaseHistoryResult. The history holds the purchases
// the user owns (BillingClient.ownedPurchases, empty unless a test adds some).
package com.android.billingclient.api

class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?
)

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult {
    val records = queryPurchases(skuType).purchasesList.map { PurchaseHistoryRecord(it.sku) }
    return PurchaseHistoryResult(BillingResult(BillingClient.BillingResponseCode.OK), records)
}
