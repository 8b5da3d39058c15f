/*
 * Stand-in for a Play Billing listener (see BillingClient.java).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
