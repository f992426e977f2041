/*
 * Robolectric tests of the SDK's payment calls, made as Unity makes them on a MainActivity that is
 * already signed in. Pay(item) is followed into the Subscription activity it starts. The billing
 * stub's test hooks, set before that call, decide whether the purchase ends cancelled, paid or
 * already owned, and the outcome is read from the OnPay message that Unity receives. Pay() is
 * checked through the page that its web activity loads, and checkPurchased() through its log line
 * and the floating button.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.service.PaymentWebViewClient;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testing.Host;
import testing.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The billing hooks testPayNext and testOwn take this application as their context, so the
     * tests call them before pay().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test gets a fresh server and an activity that has already received OnLogin, which is
     * why OnPay is Unity's second message.
     */
    @Rule
    public final SignedIn game = new SignedIn();

    /** Pay(item) as Unity calls it, through Subscription; gives the message part of Unity's one OnPay message. */
    private JSONObject pay() throws Exception {
        game.activity.Pay("vip_month");
        Subscription subscription = Host.startedActivity(game.activity, Subscription.class);
        assertEquals("vip_month", subscription.itemId);
        // Message 1 is the OnLogin from sign-in, so waiting for a count of 2 yields the OnPay
        // message.
        JSONObject pay = Host.awaitUnityMessage(2).getJSONObject("message");
        // Subscription is left to finish and the looper is idled before the count is checked
        // again, so a second OnPay sent late would still make the size check fail; this is the
        // "once" in the test names.
        Host.await(subscription::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Host.unityMessages().size());
        assertEquals("OnPay", pay.getString("type"));
        return pay;
    }

    @Test
    public void aPurchaseThatEndsUnpaidGivesCodeOne() throws Exception {
        JSONObject pay = pay();
        // No hook is set, so the stub ends the flow as USER_CANCELED.
        assertEquals("1", pay.getString("code"));
        assertEquals("0", new JSONObject(pay.getString("result")).getString("auth"));
    }

    @Test
    public void aPaidPurchaseGivesCodeZeroOnce() throws Exception {
        // Only the next flow ends paid; the stub clears the flag as it uses it.
        BillingClient.testPayNext(app);
        JSONObject pay = pay();
        assertEquals("0", pay.getString("code"));
        // The stub builds order ids as "GPA." + sku + "." + purchase time, so only the prefix is
        // fixed.
        assertTrue(new JSONObject(pay.getString("result")).getString("desc").startsWith("GPA.vip_month."));
    }

    @Test
    public void anOwnedSubscriptionGivesCodeZeroOnceWithoutBuyingAgain() throws Exception {
        // No testPayNext is set, so any flow launched here would end cancelled in the stub; a code
        // of "0" shows that the owned item was used.
        BillingClient.testOwn(app, "vip_month");
        assertEquals("0", pay().getString("code"));
    }

    @Test
    public void webPaymentOpensThePlayersPaymentPageWithItsClient() {
        game.activity.Pay();
        dordetorPayment payment = Host.startedActivity(game.activity, dordetorPayment.class);
        assertTrue(shadowOf(payment.webView).getWebViewClient() instanceof PaymentWebViewClient);
        // The WebView does not load through Ion, so the redirect to the local server does not
        // apply, and the URL keeps the SDK's own host.
        Uri page = Uri.parse(shadowOf(payment.webView).getLastLoadedUrl());
        assertEquals("https://sdk.example/auth_sdk/Payment/", page.getScheme() + "://" + page.getHost() + page.getPath());
        // The page must carry the uid that is stored under "Uid_0" in the "Preference"
        // preferences.
        assertEquals(game.activity.getSharedPreferences("Preference", 0).getString("Uid_0", null), page.getQueryParameter("Uid"));
        assertEquals("NBK_G", page.getQueryParameter("GameID"));
        // The sign is expected to be 32 characters, the length of an MD5 hex digest.
        assertEquals(32, page.getQueryParameter("sign").length());
    }

    @Test
    public void checkPurchasesHandsOnWhatThePlayerOwnsAndShowsTheButton() throws Exception {
        BillingClient.testOwn(app, "vip_month");
        // The button is hidden first, so the check that it is visible proves that checkPurchased()
        // showed it.
        Host.easyTouchView(game.activity).setVisibility(View.GONE);
        game.activity.checkPurchased();
        // The wait only matches the start of the line; the next line then requires the exact text,
        // here the owned sku as a JSON array.
        Host.await(() -> Host.logged("Unity", "CheckPurchase : "));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("CheckPurchase : [\"vip_month\"]")));
        assertEquals(View.VISIBLE, Host.easyTouchView(game.activity).getVisibility());
    }
}
