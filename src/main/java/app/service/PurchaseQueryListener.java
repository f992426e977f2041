package app.service;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dordetor.softstarsdk.Subscription;

import java.util.List;

public class PurchaseQueryListener implements BillingClientStateListener {

    public final Subscription subscription;

    public PurchaseQueryListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

        // Only a successful setup queries the subscriptions already owned, synchronously on this
        // callback. Other results and disconnects are ignored without retry, and a null or empty
        // list never reaches handlePurchases. An item not owned yet is bought through the flow.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Purchase.PurchasesResult queryAlreadyPurchasesResult = subscription.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
            boolean owned = false;
            if (alreadyPurchases != null && alreadyPurchases.size() > 0) {
                subscription.handlePurchases(alreadyPurchases);
                for (Purchase purchase : alreadyPurchases) {
                    owned |= subscription.itemId.equals(purchase.getSku());
                }
            }
            if (!owned) {
                subscription.billingClient.launchBillingFlow(subscription, BillingFlowParams.newBuilder()
                        .setSku(subscription.itemId).setType(BillingClient.SkuType.SUBS).build());
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }
}
