// Stand-in for Play Billing 3.x (com.android.billingclient:billing): BillingClient.
// A store with no purchases: setup succeeds, SkuDetails come from the classpath resource
// billing/catalog.json, and every billing flow ends USER_CANCELED. Owned purchases are read
// from ownedPurchases, which starts empty; only test code adds to it.
// Answers reach listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Purchases the user owns. Starts empty; nothing in the stand-in or the app adds to it. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    static final String CATALOG = "billing/catalog.json";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here. The library's builder keeps it and rejects a null context in
     * build().
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * onBillingServiceDisconnected is never called here. The library calls it when the Play
     * service connection drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** Drops the answers not yet delivered. */
    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(ownedPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        BillingResult result;
        try {
            JSONObject catalog = readCatalog();
            for (String sku : params.getSkusList()) {
                JSONObject item = catalog.optJSONObject(sku);
                if (item != null) {
                    found.add(new SkuDetails(sku, item.getString("price")));
                }
            }
            result = new BillingResult(BillingResponseCode.OK);
        } catch (IOException | JSONException e) {
            result = new BillingResult(BillingResponseCode.ERROR);
        }
        final BillingResult answer = result;
        mainHandler.post(() -> listener.onSkuDetailsResponse(answer, found));
    }

    /** Opens no purchase screen: the flow ends as if the user backed out. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        // The token is ignored and every acknowledgement answers OK. The library checks the token
        // with Google Play.
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    private static JSONObject readCatalog() throws IOException, JSONException {
        InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOG);
        if (in == null) throw new IOException("no " + CATALOG + " on the classpath");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing. The library's build() throws IllegalArgumentException unless
         * enablePendingPurchases() was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the library, build() accepts a null listener. launchBillingFlow would then throw
         * a NullPointerException on the main thread.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }
}
