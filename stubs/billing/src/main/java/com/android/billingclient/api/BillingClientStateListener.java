package com.android.billingclient.api;

/**
 * Stands in for Play Billing's connection listener: told when the connection is set up, with its
 * result, and when it is lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
