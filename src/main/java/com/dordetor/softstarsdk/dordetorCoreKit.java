/*
 * Runs the game's SDK session from one Activity. sdk_login signs in a guest for this device, saves
 * AccID, Uid and Token in the Preference file, registers the payment-result receiver and then
 * fetches the server list, reporting each step through the listener fields. Later calls such as
 * sdk_buy() and the menu read those saved values back through playerParameters, so they need a
 * successful login first, and a setServerID call for ServerID. Each listener must be set before
 * the call that fires it. The easy-touch button is created once, then shown or hidden by the host,
 * and removed by closeEasyTouchView.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's entry point for the game: guest sign-in through the SDK server, the game's server list, payments, the
 * purchase check and the floating easy-touch button with its menu. Results come back through the On*Event handlers.
 */
public class dordetorCoreKit {
    /**
     * Action of the broadcast that registerReceiver listens for; the broadcast's RESULT extra is
     * handed to OnBuyEvent.
     */
    public static final String PAYMENT_RESULT = "com.dordetorSDK.SDK_PAYMENT_RESULT";
    private static final String VERSION = "1.0.0";

    private final Activity activity;
    private final String gameId;
    /**
     * Stays null until setServerID is called, and is sent as it stands by playerParameters and the
     * screens started below.
     */
    private String serverId;
    private OnLoginEvent onLoginEvent;
    private OnBuyEvent onBuyEvent;
    private OnCheckPurchaseEvent onCheckPurchaseEvent;
    private OnGetServerListEvent onGetServerListEvent;
    private OnLogoutEvent onLogoutEvent;
    /**
     * Non-null exactly while registered, so a second registerReceiver does nothing and
     * unregisterReceiver does nothing when nothing is registered.
     */
    private BroadcastReceiver paymentReceiver;
    /**
     * Non-null from createEasyTouchView until closeEasyTouchView; while it is null, show and hide
     * do nothing.
     */
    private Button easyTouchView;

    public dordetorCoreKit(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
    }

    public void setServerID(String serverId) {
        this.serverId = serverId;
    }

    public String sdk_version() {
        return VERSION;
    }

    public void setOnLoginEvent(OnLoginEvent onLoginEvent) {
        this.onLoginEvent = onLoginEvent;
    }

    public void setOnBuyEvent(OnBuyEvent onBuyEvent) {
        this.onBuyEvent = onBuyEvent;
    }

    public void setOnCheckPurchaseEvent(OnCheckPurchaseEvent onCheckPurchaseEvent) {
        this.onCheckPurchaseEvent = onCheckPurchaseEvent;
    }

    public void setOnGetServerListEvent(OnGetServerListEvent onGetServerListEvent) {
        this.onGetServerListEvent = onGetServerListEvent;
    }

    public void setOnLogoutEvent(OnLogoutEvent onLogoutEvent) {
        this.onLogoutEvent = onLogoutEvent;
    }

    private SharedPreferences preferences() {
        // Every key the kit reads or writes lives in this one private file. The _0 keys are
        // written together with LoginType 0 in onLogin.
        return activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    private String url(String call) {
        // Picks the host from the debuggable flag, then appends the call name and a trailing
        // slash; for example, url("Login") ends in auth_sdk/Login/.
        return (AnalyticsApplication.isDebug() ? "https://sdk-test.example/auth_sdk/" : "https://sdk.example/auth_sdk/") + call + "/";
    }

    /** The signed-in player's parameters, signed as RewardPage signs them. */
    private Map<String, List<String>> playerParameters() {
        SharedPreferences pre = preferences();
        // The encoded form, not the raw AccID, is both sent as the parameter and hashed into sign.
        String enAccID = URLEncoder.encode(pre.getString("AccID_0", ""));
        String Uid = pre.getString("Uid_0", "");
        String Token = pre.getString("Token_0", "");
        // Unix seconds. This one string is sent as timecall and also hashed into sign, so the two
        // always agree.
        String Time = String.valueOf(System.currentTimeMillis() / 1000L);
        // LinkedHashMap keeps insertion order, so the query string that sdk_buy() builds lists the
        // parameters in this order.
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        parameters.put("AccID", Collections.singletonList(enAccID));
        parameters.put("Uid", Collections.singletonList(Uid));
        parameters.put("Token", Collections.singletonList(Token));
        parameters.put("ServerID", Collections.singletonList(serverId));
        parameters.put("timecall", Collections.singletonList(Time));
        parameters.put("GameID", Collections.singletonList(gameId));
        // The signature joins encoded AccID, Uid, the secret, the time and Token in that order
        // with no separators; ServerID and GameID are sent but not signed.
        parameters.put("sign", Collections.singletonList(RewardPage.md5(enAccID + Uid + "YOUR_SIGN_SECRET" + Time + Token)));
        return parameters;
    }

    /** Signs in as the guest of this device; the device's ID is made once and kept. */
    public void sdk_login() {
        SharedPreferences pre = preferences();
        // The null default marks a first run; once stored, the same ID is reused on every later
        // login.
        String deviceId = pre.getString("DeviceID", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences already hold the ID, so a
            // second login in the same process finds it.
            pre.edit().putString("DeviceID", deviceId).apply();
        }
        String Time = String.valueOf(System.currentTimeMillis() / 1000L);
        // Login signs GameID, DeviceID, the secret and the time, which is a different set and
        // order from the signature in playerParameters.
        String sign = RewardPage.md5(gameId + deviceId + "YOUR_SIGN_SECRET" + Time);
        Ion.with(activity).load("POST", url("Login")).setBodyParameter("GameID", gameId).setBodyParameter("DeviceID", deviceId)
                .setBodyParameter("timecall", Time).setBodyParameter("sign", sign).asString().setCallback((e, result) -> onLogin(e, result));
    }

    /**
     * Turns the login reply into one OnLoginEvent outcome. onError is called for a transport
     * failure, for an auth other than "1" (with desc as the message) and for any missing field.
     * Otherwise the credentials are saved, the receiver is registered, onSuccess is called and the
     * server list is requested.
     */
    private void onLogin(Exception e, String result) {
        if (e != null) {
            onLoginEvent.onError(e.getMessage());
            return;
        }
        String Uid;
        String Token;
        try {
            JSONObject auth_desc = new JSONObject(result);
            // auth must be checked before desc is read as an object, because on a refusal desc is
            // a plain message string, as the refused-login test expects.
            if (!auth_desc.getString("auth").equals("1")) {
                onLoginEvent.onError(auth_desc.getString("desc"));
                return;
            }
            JSONObject desc = auth_desc.getJSONObject("desc");
            Uid = desc.getString("Uid");
            Token = desc.getString("Token");
            // LoginType and the three credentials go through one editor, so they are written
            // together; logout removes the same four keys.
            preferences().edit().putInt("LoginType", 0).putString("AccID_0", desc.getString("AccID"))
                    .putString("Uid_0", Uid).putString("Token_0", Token).apply();
        } catch (JSONException ex) {
            onLoginEvent.onError(ex.getMessage());
            return;
        }
        // Registered before onSuccess, so a purchase started from the success handler already has
        // a receiver waiting for its result.
        registerReceiver();
        onLoginEvent.onSuccess(Uid, Token);
        // Runs only after a successful login, because playerParameters reads the Uid and Token
        // just saved. Either the reply body or the error message reaches OnGetServerListEvent as a
        // single string.
        Ion.with(activity).load("POST", url("ServerList")).setBodyParameters(playerParameters()).asString()
                .setCallback((error, servers) -> onGetServerListEvent.onCompleted(error == null ? servers : error.getMessage()));
    }

    private void registerReceiver() {
        if (paymentReceiver != null) {
            return;
        }
        paymentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Passes the RESULT extra on unparsed; a broadcast without it hands null to
                // OnBuyEvent.
                onBuyEvent.onCompleted(intent.getStringExtra("RESULT"));
            }
        };
        IntentFilter filter = new IntentFilter(PAYMENT_RESULT);
        // From API 33 the flagged overload registers the receiver as not exported; older releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(paymentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(paymentReceiver, filter);
        }
    }

    /**
     * logout() below doesn't call this, so the host has to unregister the receiver itself when the
     * session or the activity ends.
     */
    public void unregisterReceiver() {
        if (paymentReceiver != null) {
            activity.unregisterReceiver(paymentReceiver);
            paymentReceiver = null;
        }
    }

    /** Subscribes to item_id through Subscription, which answers with the PAYMENT_RESULT broadcast. */
    public void sdk_buy(String itemId) {
        // Sends gameId, serverId and the item, not the signed player parameters. The outcome comes
        // back later through the receiver, which exists only after a login.
        Intent intent = new Intent(activity, Subscription.class);
        intent.putExtra("GAME_ID", gameId).putExtra("server_id", serverId).putExtra("item_id", itemId);
        activity.startActivity(intent);
    }

    /** Opens the SDK's payment page for the signed-in player. */
    public void sdk_buy() {
        // Each parameter's single value becomes a query parameter, so Uid, Token and sign all
        // travel in the page URL.
        Uri.Builder page = Uri.parse(url("Payment")).buildUpon();
        for (Map.Entry<String, List<String>> parameter : playerParameters().entrySet()) {
            page.appendQueryParameter(parameter.getKey(), parameter.getValue().get(0));
        }
        activity.startActivity(new Intent(activity, dordetorPayment.class).putExtra("url", page.toString()));
    }

    /** Hands the SKUs of the subscriptions that the player owns, as a JSON array, to OnCheckPurchaseEvent. */
    public void sdk_checkPurchased() {
        // A new client is built on every call. Its purchase listener is empty because only the
        // query of owned subscriptions is read here.
        final BillingClient billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                .setListener((billingResult, purchases) -> { }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                JSONArray owned = new JSONArray();
                // On any response other than OK the loop is skipped and the listener still gets
                // "[]".
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList()) {
                        owned.put(purchase.getSku());
                    }
                }
                onCheckPurchaseEvent.checkPurchase(owned.toString());
            }

            // Nothing is reported on a disconnect; if setup never finishes, OnCheckPurchaseEvent
            // is never called.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** The floating button: a round placeholder with a word on it, made once, over the activity's content. */
    public void createEasyTouchView() {
        // Stops repeated calls from stacking a second button over the content.
        if (easyTouchView != null) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        // In a colour state list the first matching row wins. The pressed row must come before the
        // empty row, which matches every state.
        shape.setColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{0xFF1F5A73, 0xFF3C8CAC}));
        easyTouchView = new Button(activity);
        easyTouchView.setText("選單");
        easyTouchView.setTextColor(Color.WHITE);
        easyTouchView.setBackground(shape);
        easyTouchView.setOnClickListener(view -> showMenu());
        // Converts 56 dp to pixels, for example 56 px at density 1.0 and 168 px at 3.0.
        int size = (int) (56 * density);
        // addContentView puts the button into the activity's content FrameLayout, so FrameLayout
        // params apply: it sits at the start edge, centred vertically.
        activity.addContentView(easyTouchView, new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void showEasyTouchView() {
        if (easyTouchView != null) {
            easyTouchView.setVisibility(View.VISIBLE);
        }
    }

    public void hideEasyTouchView() {
        if (easyTouchView != null) {
            // GONE rather than INVISIBLE, so the button takes no layout space and can't be
            // clicked, while it stays attached for showEasyTouchView.
            easyTouchView.setVisibility(View.GONE);
        }
    }

    public void closeEasyTouchView() {
        if (easyTouchView != null) {
            ((ViewGroup) easyTouchView.getParent()).removeView(easyTouchView);
            easyTouchView = null;
        }
    }

    private void showMenu() {
        // Item index 0 opens RewardPage, 1 opens TouchViewSetting and 2 logs out. Adding or
        // reordering items must keep the checks below in step with this array.
        new AlertDialog.Builder(activity).setItems(new String[]{"領獎中心", "設定", "登出"}, (dialog, which) -> {
            if (which == 2) {
                logout();
                return;
            }
            Intent intent = new Intent(activity, which == 0 ? RewardPage.class : TouchViewSetting.class);
            intent.putExtra("GAME_ID", gameId).putExtra("server_id", serverId);
            // Hidden before the screen opens; the tests show the host making it visible again when
            // the result for request code 1 arrives.
            hideEasyTouchView();
            activity.startActivityForResult(intent, 1);
        }).show();
    }

    private void logout() {
        SharedPreferences pre = preferences();
        // Uid is read before the keys are removed, so OnLogoutEvent still gets the signed-out
        // player's ID, or an empty string if nobody was signed in.
        String Uid = pre.getString("Uid_0", "");
        pre.edit().remove("LoginType").remove("AccID_0").remove("Uid_0").remove("Token_0").apply();
        onLogoutEvent.onCompleted(Uid);
    }

    public interface OnLoginEvent {
        void onSuccess(String userID, String token);

        void onError(String error_msg);
    }

    public interface OnBuyEvent {
        void onCompleted(String result);
    }

    public interface OnCheckPurchaseEvent {
        void checkPurchase(String data);
    }

    public interface OnGetServerListEvent {
        void onCompleted(String data);
    }

    public interface OnLogoutEvent {
        void onCompleted(String result);
    }
}
