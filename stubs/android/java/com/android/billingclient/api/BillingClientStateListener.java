// Stand-in for Google Play Billing 3.x (not served by any registry): a local store where nobody pays.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
