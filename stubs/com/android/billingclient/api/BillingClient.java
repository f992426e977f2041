// Stand-in for Google Play Billing's BillingClient: the library version that this code is written against
// (Purchase.getSku(), queryPurchases(String)) is not served. It has only the members that the project calls and
// answers as the store does for a player who pays nothing: setup is OK, nothing is owned, and a purchase flow ends
// with the player cancelling. Only a test's own call to testOwn or testPayNext makes it own an item or complete a
// sale. What the player owns is kept in the app's shared preferences "billing_stand_in"; answers come on the main
// thread, after the call, as the store's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * This does nothing here; in Play Billing, build() throws unless it was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This builds with a null listener too, whereas Play Billing's build() throws without one.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static final String OWNED = "owned/";
    private static final String ACKNOWLEDGED = "acknowledged/";
    private static final String PAY_NEXT = "payNext";
    private final SharedPreferences store;
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = store(context);
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("billing_stand_in", 0);
    }

    /** Test hook: the player bought sku before, and the purchase was acknowledged. */
    public static void testOwn(Context context, String sku) {
        store(context).edit().putLong(OWNED + sku, System.currentTimeMillis()).putBoolean(ACKNOWLEDGED + sku, true).apply();
    }

    /** Test hook: the next purchase flow ends paid. */
    public static void testPayNext(Context context) {
        store(context).edit().putBoolean(PAY_NEXT, true).apply();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /**
     * skuType is ignored and every owned item is returned, whereas Play Billing returns only
     * purchases of that type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String key : store.getAll().keySet()) {
            if (key.startsWith(OWNED)) {
                purchases.add(purchase(key.substring(OWNED.length())));
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /**
     * The activity is ignored and no purchase screen is shown, whereas the store shows its
     * purchase UI over that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        handler.post(() -> {
            if (store.getBoolean(PAY_NEXT, false)) {
                store.edit().remove(PAY_NEXT).putLong(OWNED + params.sku, System.currentTimeMillis()).apply();
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, "Purchased"),
                        Collections.singletonList(purchase(params.sku)));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        String sku = Purchase.skuOf(params.purchaseToken);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (store.contains(OWNED + sku)) {
            store.edit().putBoolean(ACKNOWLEDGED + sku, true).apply();
            code = BillingResponseCode.OK;
        }
        final BillingResult result = new BillingResult(code, code == BillingResponseCode.OK ? "Acknowledged" : "Not owned");
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    private Purchase purchase(String sku) {
        return new Purchase(sku, packageName, store.getLong(OWNED + sku, 0), store.getBoolean(ACKNOWLEDGED + sku, false));
    }
}
