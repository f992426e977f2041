/*
 * A runnable walkthrough under Robolectric. It starts the SDK server, signs in through Host, and
 * then makes each game call in turn. At the end it prints the payment page's URL and every
 * Unity-tagged log line to standard output.
 */
package cn.com.dordetor.sdkxy;

import com.dordetor.softstarsdk.Subscription;
import com.dordetor.softstarsdk.dordetorPayment;

import cn.sh.dordetor.utils.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;
import testing.Host;

/**
 * The start, not part of the test run: Android (Robolectric) launches MainActivity with the SDK server stand-in
 * running, then this does what Unity does, Login(), Pay("vip_month"), Pay() and checkPurchased(), and prints what
 * Unity receives and what the game logs. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Stack traces are turned off for the printed output.
        LogUtils.showStackTrace = false;
        SdkServer server = SdkServer.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Host.signIn(Host.launch());
        activity.Pay("vip_month");
        // Paying with an item starts Subscription; the run then waits for a second Unity message
        // after the login's.
        Host.startedActivity(activity, Subscription.class);
        Host.awaitUnityMessage(2);
        activity.Pay();
        // Paying without an item opens dordetorPayment, whose WebView URL carries the signed query
        // parameters.
        System.out.println("payment page: " + Host.startedActivity(activity, dordetorPayment.class).webView.getUrl());
        activity.checkPurchased();
        // checkPurchased answers later, so the run waits for its log line before stopping the
        // server.
        Host.await(() -> Host.logged("Unity", "CheckPurchase"));
        server.stop();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only entries whose tag starts with Unity are printed.
            if (item.tag.startsWith("Unity")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
