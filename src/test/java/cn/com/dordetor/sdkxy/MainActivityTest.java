/*
 * End-to-end checks of MainActivity driving dordetorCoreKit against a local SdkServer started with
 * a chosen signing secret. A matching secret lets login succeed; a different one makes the server
 * refuse the signature. Each test launches the activity through Host, reads the JSON messages
 * addressed to Unity, and checks preferences, the easy-touch button's visibility and the
 * registered receivers. The server is stopped after every test, so each test must first call start
 * or signedIn.
 */
package cn.com.dordetor.sdkxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dordetor.softstarsdk.TouchViewSetting;
import com.dordetor.softstarsdk.dordetorCoreKit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sdkserver.SdkServer;
import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SdkServer server;
    private ActivityController<MainActivity> controller;

    /**
     * Keeps both the server and the controller in fields, so stopServer and later lifecycle steps
     * can reach them.
     */
    private MainActivity start(String secret) throws Exception {
        server = SdkServer.start(RuntimeEnvironment.getApplication(), secret);
        controller = Host.launch();
        return controller.get();
    }

    @After
    public void stopServer() {
        // Every test calls start, directly or through signedIn, so server is set by the time this
        // runs.
        server.stop();
    }

    @Test
    public void loginSignsInShowsTheButtonAndHandsOnTheServerList() throws Exception {
        MainActivity activity = start("YOUR_SIGN_SECRET");
        // The version line is logged at launch, before any login.
        assertTrue(Host.logged("Unity", "SDK Verion : "));
        activity.Login();
        // Waits until one message has reached Unity; that message is the login result.
        JSONObject message = Host.awaitUnityMessage(1);
        assertEquals("PlatformSDK", message.getString("messageType"));
        JSONObject login = message.getJSONObject("message");
        assertEquals("OnLogin", login.getString("type"));
        assertEquals(0, login.getInt("code"));
        String userID = login.getJSONObject("result").getString("userID");
        // The userID sent to Unity is the Uid that onLogin saved, which ties the message to the
        // stored session.
        assertEquals(activity.getSharedPreferences("Preference", 0).getString("Uid_0", null), userID);
        assertEquals(activity.getSharedPreferences("Preference", 0).getString("Token_0", null),
                login.getJSONObject("result").getString("token"));
        assertEquals(View.VISIBLE, Host.easyTouchView(activity).getVisibility());
        // The server-list request is sent only after onSuccess, so its log line is waited for
        // separately.
        Host.await(() -> Host.logged("Unity", "Server List:"));
        assertTrue(Host.logged("Unity", "Server List:{\"auth\":\"1\",\"desc\":[{\"ServerID\":\"tw\""));
        assertTrue(Host.logged("tyl", "KeyHash="));
    }

    @Test
    public void aRefusedLoginGivesCodeMinusOneWithTheServersMessage() throws Exception {
        // A secret that differs from the app's makes the server reject the signature, which takes
        // the branch where auth is not "1".
        MainActivity activity = start("another secret");
        activity.Login();
        JSONObject login = Host.awaitUnityMessage(1).getJSONObject("message");
        assertEquals("OnLogin", login.getString("type"));
        assertEquals(-1, login.getInt("code"));
        // The server's desc string is passed through unchanged as result.
        assertEquals("簽章錯誤，登入失敗", login.getString("result"));
        // No button is created when login fails.
        assertNull(Host.easyTouchView(activity));
    }

    private MainActivity signedIn() throws Exception {
        start("YOUR_SIGN_SECRET");
        return Host.signIn(controller);
    }

    @Test
    public void theButtonHidesOnStopAndShowsOnResumeAndAfterRequestOne() throws Exception {
        MainActivity activity = signedIn();
        Button button = Host.easyTouchView(activity);
        // Stopping the activity hides the button; restarting and resuming it shows the button
        // again.
        controller.pause().stop();
        assertEquals(View.GONE, button.getVisibility());
        controller.restart().start().resume();
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // Item 1 is the settings entry: picking it hides the button and starts TouchViewSetting
        // for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(View.GONE, button.getVisibility());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TouchViewSetting.class.getName(), settings.getComponent().getClassName());
        // Delivering the result of the settings request makes the button visible again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, button.getVisibility());

        controller.pause().stop().destroy();
        // Destroying the activity detaches the button from its parent.
        assertNull(button.getParent());
    }

    @Test
    public void logoutSignsOutHidesTheButtonAndTellsUnity() throws Exception {
        MainActivity activity = signedIn();
        Button button = Host.easyTouchView(activity);
        button.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Logout is the second message to Unity, after sign-in's OnLogin, and carries only its
        // type.
        assertEquals("{\"type\":\"OnLogout\"}", Host.awaitUnityMessage(2).getJSONObject("message").toString());
        assertEquals(View.GONE, button.getVisibility());
        // The stored token is gone, along with the rest of the login keys.
        assertFalse(activity.getSharedPreferences("Preference", 0).contains("Token_0"));
        // No receiver is left for PAYMENT_RESULT after logout.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(dordetorCoreKit.PAYMENT_RESULT)).isEmpty());
        controller.pause().stop().destroy();
    }
}
