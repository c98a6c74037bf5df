// Stand-in for Play Billing 3.x (com.android.billingclient:billing): SkuDetails, one entry of
// the stand-in's catalog (classpath resource billing/catalog.json).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;

    public SkuDetails(String sku, String type, String price, long priceAmountMicros,
                      String priceCurrencyCode, String title) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    /** Formatted price, e.g. "$4.99". */
    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }
}
