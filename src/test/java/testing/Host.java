/*
 * Static helpers that stand between the tests and the host app: they launch and sign in
 * MainActivity, pick up the activities it starts, read what Unity was sent, and drive the main
 * looper. Unity's messages reach the tests only as log lines under "UnitySendMessage".
 * unityMessages() parses them back, and awaitUnityMessage() counts them. await() is the loop that
 * every wait goes through, because the billing stub's answers and Ion's answers are handled only
 * when the main looper is idled.
 */
package testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.dordetor.sdkxy.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests need of the host: Unity's messages, the main looper while Ion answers, the easy-touch button. */
public final class Host {
    private Host() {
    }

    /** Launches MainActivity as Android does, with the app signed as every installed app on a device is. */
    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The signature is set on the package info that PackageManager returns, and it is set
        // before buildActivity, so it is already there when MainActivity is created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is ready for Unity-style calls.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls Login() as Unity does and waits for Unity's OnLogin message. */
    public static MainActivity signIn(ActivityController<MainActivity> controller) throws Exception {
        controller.get().Login();
        // awaitUnityMessage(1) also asserts exactly one message, so every signed-in test starts
        // with OnLogin as its only message.
        awaitUnityMessage(1);
        return controller.get();
    }

    /** Creates the activity that the given one started last, as Android would. */
    public static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        // The shadow hands out each started intent once, so the intent taken here is not returned
        // again by a later call.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent that was actually started, so it sees the same
        // extras that the caller put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The messages that Unity received, each {"messageType":…,"message":…}. */
    public static List<JSONObject> unityMessages() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            // The stub UnityPlayer logs "object.method json". A split limit of 2 cuts only at the
            // first space, so spaces inside the JSON stay in place. For example,
            // "PluginMessageProcessor.OnExecutePluginMessage {...}" gives the receiver and then
            // the JSON.
            String[] receiverAndMessage = item.msg.split(" ", 2);
            // Every message must go to this one receiver; any other receiver fails the test rather
            // than being skipped.
            assertEquals("PluginMessageProcessor.OnExecutePluginMessage", receiverAndMessage[0]);
            messages.add(new JSONObject(receiverAndMessage[1]));
        }
        return messages;
    }

    /** The last message that Unity received, after waiting for the count to reach count. */
    public static JSONObject awaitUnityMessage(int count) throws Exception {
        // A BooleanSupplier cannot throw the checked JSONException, so parse errors are rethrown
        // as AssertionError.
        await(() -> {
            try {
                return unityMessages().size() >= count;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        List<JSONObject> messages = unityMessages();
        // The log is read again and must hold exactly count messages, so count is the total since
        // the test began and not a number of new ones; an extra message fails here.
        assertEquals(count, messages.size());
        return messages.get(count - 1);
    }

    /** Runs the main looper until done holds, as Ion's answers arrive from its own thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 seconds of wall time. Each round runs everything queued on the main
        // looper, then sleeps 10 ms so that other threads can post more work.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Whether a line that starts with start was logged under tag. */
    public static boolean logged(String tag, String start) {
        // This is a prefix match, so a line that carries extra text after start still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    /** The kit's floating button over the activity's content, or null. */
    public static Button easyTouchView(Activity activity) {
        // Only direct children of the content view are searched, and the first Button found is
        // returned; a button nested deeper gives null.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) {
                return (Button) content.getChildAt(i);
            }
        }
        return null;
    }
}
