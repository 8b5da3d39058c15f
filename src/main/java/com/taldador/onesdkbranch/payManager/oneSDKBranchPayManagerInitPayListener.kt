/*
 * Handles Google Play Billing connection events for oneSDKBranchPayManager. When setup reports OK,
 * it logs success and starts an asynchronous purchase query. When setup fails, it logs the debug
 * message. A disconnect is only logged.
 */
package com.taldador.onesdkbranch.payManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.taldador.onesdkbranch.utils.oneSDKBranchLogUtils

class oneSDKBranchPayManagerInitPayListener : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            oneSDKBranchLogUtils.dClose(oneSDKBranchPayManager.TAG, "Billing client setup successful")
            oneSDKBranchLogUtils.dOpen(oneSDKBranchPayManager.TAG, "Billing client setup successful")
            // 未处理消费的查询
            oneSDKBranchPayManager.queryPurchasesAsync()
        } else {
            oneSDKBranchLogUtils.eClose(oneSDKBranchPayManager.TAG, "Billing client setup failed: ${billingResult.debugMessage}")
            oneSDKBranchLogUtils.dOpen(oneSDKBranchPayManager.TAG, "Billing client setup failed: ${billingResult.debugMessage}")
        }
    }

    /**
     * Nothing here starts a new connection, so billing calls after a disconnect depend on a
     * reconnect from elsewhere.
     */
    override fun onBillingServiceDisconnected() {
        oneSDKBranchLogUtils.eClose(oneSDKBranchPayManager.TAG, "Billing service disconnected")
        oneSDKBranchLogUtils.dOpen(oneSDKBranchPayManager.TAG, "Billing service disconnected")
    }
}
