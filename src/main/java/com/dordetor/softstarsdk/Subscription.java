/*
 * Runs one Google Play Billing purchase inside a transparent, full-screen activity. onCreate reads
 * the product id and other extras, shows a progress dialog and starts a billing connection whose
 * setup callback goes to PurchaseQueryListener. Purchase updates arrive at onPurchasesUpdated:
 * error codes show a dialog, and dismissing that dialog finishes the activity, while a purchase
 * list goes to handlePurchases. For the matching product, handlePurchases acknowledges the
 * purchase if needed and then calls sendPaid, which broadcasts a JSON result inside this app and
 * finishes.
 */
package com.dordetor.softstarsdk;

import app.service.MessageDialog;
import app.service.PurchaseQueryListener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class Subscription extends Activity implements MessageDialog.DialogListener, PurchasesUpdatedListener {
    public BillingClient billingClient;
    public MessageDialog dialog;
    public ProgressDialog progressDialog;
    public int layoutId;
    public static final int NO_ERROR = 0;
    /**
     * Product id from the intent. Only purchases whose SKU equals it are handled, so it must be
     * set before any billing callback arrives.
     */
    public String itemId;

    /**
     * Every dialog shown here ends the activity when it is dismissed, through onDismiss.
     */
    public final void showDialog(String title, String message) {
        dialog = new MessageDialog(this, title, message);
        dialog.listener = this;
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle intentData = this.getIntent().getExtras();
        String payTag = intentData.getString("PayTag");
        String gameId = intentData.getString("GAME_ID");
        String Uid = "";
        String AccID = "";
        String serverID = "";
        String Chaname = "";


        // Mode 0 is MODE_PRIVATE. LoginType 4 selects the plain key, 7 selects the "_7" key, and
        // any other value selects the "_0" key.
        SharedPreferences pre = this.getSharedPreferences("Preference", 0);
        int loginType = pre.getInt("LoginType", 0);
        if (loginType == 4) {
            Uid = pre.getString("Uid", "");
        } else if (loginType == 7) {
            Uid = pre.getString("Uid_7", "");
        } else {
            Uid = pre.getString("Uid_0", "");
        }

        // Reads the Token key for the same login type into AccID.
        pre = this.getSharedPreferences("Preference", 0);
        loginType = pre.getInt("LoginType", 0);
        if (loginType == 4) {
            AccID = pre.getString("Token", "");
        } else if (loginType == 7) {
            AccID = pre.getString("Token_7", "");
        } else {
            AccID = pre.getString("Token_0", "");
        }

        serverID = intentData.getString("server_id");
        Chaname = intentData.getString("chaname");
        itemId = intentData.getString("item_id");

        layoutId = this.getResources().getIdentifier("ingamepay", "layout", getPackageName());
        layoutId = this.getResources().getIdentifier("sdk_custom", "layout", this.getPackageName());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(layoutId);

        // Stays up until the success branch of onPurchasesUpdated dismisses it.
        progressDialog = ProgressDialog.show(this, "儲值中", "請稍候");
        progressDialog.setCanceledOnTouchOutside(false);
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // This activity is the listener, so every purchase update calls onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                             .enablePendingPurchases()
                             .setListener(this).build();

        // The connection starts asynchronously, and its setup result goes to a
        // PurchaseQueryListener built with this activity.
        billingClient.startConnection(new PurchaseQueryListener(this));

    }

    @Override
    public void onDismiss() {
        // Finishing after dismissal means every error path closes the page once the user
        // acknowledges the message.
        dialog.dismiss();
        this.finish();
    }

    /**
     * Reports a paid purchase, with auth "1" and its order id, and closes.
     */
    public void sendPaid(Purchase purchase) {
        // For example, order id X produces {"auth":"1","desc":"X"}. The page finishes right after
        // the broadcast.
        sendResult("{\"auth\":\"1\",\"desc\":\"" + purchase.getOrderId() + "\"}");
        finish();
    }

    /**
     * Hands a payment result to the kit in the com.dordetorSDK.SDK_PAYMENT_RESULT broadcast.
     */
    private void sendResult(String result) {
        // setPackage limits delivery to receivers in this same app.
        Intent data = new Intent();
        data.putExtra("RESULT", result);
        data.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
        data.setPackage(getPackageName());
        this.sendBroadcast(data);
    }

    /**
     * Ignores purchases for any other SKU. A matching purchase that is not yet acknowledged is
     * acknowledged first, and sendPaid runs inside that callback whatever the result code. Pending
     * and unspecified states show a dialog instead.
     */
    public void handlePurchases(List<Purchase> purchases) {


        for (Purchase purchase : purchases) {
            //flow goes here if payment is successfully done
            boolean isPurchased = itemId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
            if (isPurchased) {

                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // The acknowledgement completes asynchronously, so sendPaid can run after
                    // onPurchasesUpdated has already called finish.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            sendPaid(purchase);
                        }
                    });
                } else {
                    sendPaid(purchase);
                }
            } else {
                //flow goes here if payment is pending or in an unknown state
                if (itemId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    showDialog("handlePurchases", "購買未完成,請完成交易");
                } else if (itemId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    showDialog("handlePurchases", "購買狀態未知,請聯繫客服");
                }
            }
        }
    }


    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        // Handle the result.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                || purchases == null) {
            // Most codes show the debug message plus a numeric suffix and return, leaving the page
            // open until the dialog is dismissed. An OK code with a null list falls to default and
            // returns with no dialog.
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "-3");
                    return;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "-2");
                    return;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "-1");
                    return;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "1");
                    // auth "0" marks a non-paid result. Unlike the other cases, this one breaks
                    // instead of returning, so it reaches finish below.
                    String result = "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}";
                    sendResult(result);
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "2");
                    return;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "3");
                    return;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "4");
                    return;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "5");
                    return;
                case BillingClient.BillingResponseCode.ERROR:
                    showDialog("遊戲儲值", "Google儲值出現錯誤，請洽客服" + billingResult.getDebugMessage() + "6");
                    return;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    showDialog("遊戲儲值", billingResult.getDebugMessage() + "8");
                    return;
                default:
                    return;
            }
        } else {
            // The list is non-null here, so handlePurchases runs before the progress dialog is
            // removed.
            handlePurchases(purchases);
            progressDialog.dismiss();
            //購買成功
            String P_Success = "Purchased success: " + billingResult.getDebugMessage();
            String P_OrderId = "Purchased OrderId : " + purchases.get(0).getOrderId();
            String P_PackageName = "Purchased PackageName : " + purchases.get(0).getPackageName();
            String P_ProductId = "Purchased ProductId : " + purchases.get(0).getSku();
            String P_PurchaseTime = "Purchased PurchaseTime : " + purchases.get(0).getPurchaseTime();
            String P_PurchaseState = "Purchased PurchaseState : " + purchases.get(0).getPurchaseState();
            String P_DeveloperPayload = "Purchased DeveloperPayload : " + purchases.get(0).getDeveloperPayload();
            String P_Token = "Purchased Token : " + purchases.get(0).getPurchaseToken();
            String P_AutoRenewing = "Purchased isautoRenewing : " + purchases.get(0).isAutoRenewing();

        }
        // Reached only by the success branch and the user-cancel case.
        finish();

    }
}
