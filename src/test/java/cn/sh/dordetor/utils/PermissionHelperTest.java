/*
 * Drives PermissionHelper's camera request through the activity that utilcodex starts, answering
 * the system prompt by hand with Robolectric shadows. For each outcome (granted, denied after the
 * rationale, and denied forever) it checks the PERMISSION message sent to Unity. It also checks
 * that isFirstTimeRequest turns false after a request and that firstTime is true only on the first
 * forever-denial.
 */
package cn.sh.dordetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.blankj.utilcode.util.UtilsTransActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new game activity is launched for each test instance, so every test starts with a running
     * activity on top.
     */
    private final Activity game = Host.launch().get();

    /** Unity's call; gives the request activity that utilcodex starts. */
    private UtilsTransActivity ask(boolean showRationale) {
        // The rationale flag picks the path: true shows the helper's dialog first, false goes
        // straight to the system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, showRationale);
        PermissionHelper.getInstance().requestPermission(CAMERA, "相機", "拍照需要相機權限", "好", "不要");
        return Host.startedActivity(game, UtilsTransActivity.class);
    }

    /** The player's answer to the system's request; gives the message part of Unity's PERMISSION message. */
    private JSONObject answer(UtilsTransActivity request, boolean grant, int count) throws Exception {
        // The shadow records the last request; its request code is echoed back below so the result
        // matches the request.
        ShadowActivity.PermissionsRequest asked = shadowOf(request).getLastRequestedPermission();
        assertEquals(CAMERA, asked.requestedPermissions[0]);
        if (grant) {
            // Also grants the permission in the app's shadow, so a later permission check agrees
            // with the result delivered below.
            shadowOf(app).grantPermissions(CAMERA);
        }
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // count is the total number of messages Unity should have received by now, so a second ask
        // in the same test passes 2.
        JSONObject message = Host.awaitUnityMessage(count);
        assertEquals("PERMISSION", message.getString("messageType"));
        assertEquals(CAMERA, message.getJSONObject("message").getJSONArray("permissions").getString(0));
        return message.getJSONObject("message");
    }

    @Test
    public void aGrantedPermissionGivesOnGranted() throws Exception {
        assertTrue(PermissionHelper.getInstance().isFirstTimeRequest(CAMERA));
        assertEquals("OnGranted", answer(ask(false), true, 1).getString("type"));
        assertFalse(PermissionHelper.getInstance().isFirstTimeRequest(CAMERA));
    }

    @Test
    public void aDenialAfterTheRationaleAsksAgainGivesOnDenied() throws Exception {
        UtilsTransActivity request = ask(true);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("拍照需要相機權限", shadowOf(rationale).getMessage().toString());
        // Pressing the positive button goes on to the system request; idling the main looper runs
        // the posted work so the request is recorded before it is answered.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OnDenied", answer(request, false, 1).getString("type"));
    }

    @Test
    public void aForeverDenialGivesOnDeniedForeverFirstTimeOnlyOnce() throws Exception {
        JSONObject denied = answer(ask(false), false, 1);
        // A denial with no rationale offered is reported as OnDeniedForever.
        assertEquals("OnDeniedForever", denied.getString("type"));
        assertTrue(denied.getBoolean("firstTime"));
        // A second forever-denial of the same permission reports firstTime as false.
        assertFalse(answer(ask(false), false, 2).getBoolean("firstTime"));
    }
}
