// Stand-in for Google Play Billing 3.x (not served by any registry): a local store where nobody pays.
package com.android.billingclient.api;

/** The outcome of a billing call: one of BillingClient.BillingResponseCode. */
public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + responseCode + "}";
    }
}
