// Stand-in for Google Play Billing 3.x (not served by any registry): a local store where nobody pays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The connection to the store. Here the store is local: it sells the subscriptions in its product
 * table, supports subscriptions, and holds for this user exactly the purchases in ownedPurchases.
 * A purchase flow never completes: the user always cancels. Answers to asynchronous calls are
 * posted on the main looper.
 */
public abstract class BillingClient {

    /** The purchases this user owns; empty: nobody pays here. The store never adds to it. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * The context is ignored here; the library's builder keeps it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract BillingResult isFeatureSupported(String feature);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public static final class Builder {

        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new LocalStoreClient(listener);
        }
    }

    /** The client of the local store. */
    private static final class LocalStoreClient extends BillingClient {

        private static final List<SkuDetails> PRODUCTS = Arrays.asList(
                new SkuDetails("1month", SkuType.SUBS, "$1.99", 1990000L,
                        "Remove ads for 1 month (Webcams)", "No ads in the app for one month.", "P1M"),
                new SkuDetails("6month", SkuType.SUBS, "$8.99", 8990000L,
                        "Remove ads for 6 months (Webcams)", "No ads in the app for six months.", "P6M"),
                new SkuDetails("1year", SkuType.SUBS, "$14.99", 14990000L,
                        "Remove ads for 1 year (Webcams)", "No ads in the app for one year.", "P1Y"));

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener purchasesUpdatedListener;

        LocalStoreClient(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Only subscriptions are reported as supported here, whereas the library answers per
            // feature from the Play Store on the device.
            if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
                return new BillingResult(BillingResponseCode.OK);
            }
            return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails product : PRODUCTS) {
                if (product.getType().equals(params.skuType) && params.skusList.contains(product.getSku())) {
                    found.add(product);
                }
            }
            mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
        }

        /** Opens the purchase flow, which the user always leaves without paying. */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), ownedPurchasesOfType(skuType));
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            // History here is only the currently owned purchases, while the library's history also
            // lists expired, canceled and consumed ones.
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (Purchase purchase : ownedPurchasesOfType(skuType)) {
                records.add(new PurchaseHistoryRecord(purchase));
            }
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    responseCode = BillingResponseCode.OK;
                }
            }
            BillingResult result = new BillingResult(responseCode);
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
        }

        /** The owned purchases of products of the given type in the product table. */
        private static List<Purchase> ownedPurchasesOfType(String skuType) {
            List<Purchase> found = new ArrayList<>();
            for (Purchase purchase : ownedPurchases) {
                for (SkuDetails product : PRODUCTS) {
                    if (product.getSku().equals(purchase.getSku()) && product.getType().equals(skuType)) {
                        found.add(purchase);
                    }
                }
            }
            return found;
        }
    }
}
