/*
 * Stand-in for a Play product's details (see BillingClient.java).
 */
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
