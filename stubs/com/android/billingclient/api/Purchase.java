// Stand-in for Google Play Billing's Purchase (see BillingClient): a subscription the player has paid for.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private static final String TOKEN = "token:";
    private final String sku;
    private final String packageName;
    private final long purchaseTime;
    private final boolean acknowledged;

    Purchase(String sku, String packageName, long purchaseTime, boolean acknowledged) {
        this.sku = sku;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    static String skuOf(String purchaseToken) {
        return purchaseToken.substring(TOKEN.length());
    }

    public String getSku() {
        return sku;
    }

    /**
     * This always returns PURCHASED, whereas the store's purchases can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return TOKEN + sku;
    }

    public String getOrderId() {
        return "GPA." + sku + "." + purchaseTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return "";
    }

    /**
     * This always returns true, even where the store would report a subscription that no longer
     * renews.
     */
    public boolean isAutoRenewing() {
        return true;
    }
}
