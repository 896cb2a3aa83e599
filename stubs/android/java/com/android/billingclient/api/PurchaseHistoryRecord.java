// Stand-in for Google Play Billing 3.x (not served by any registry): a local store where nobody pays.
package com.android.billingclient.api;

/** The record of a purchase this user made. */
public class PurchaseHistoryRecord {

    private final String sku;
    private final String purchaseToken;

    PurchaseHistoryRecord(Purchase purchase) {
        this.sku = purchase.getSku();
        this.purchaseToken = purchase.getPurchaseToken();
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord{" + sku + ", " + purchaseToken + "}";
    }
}
