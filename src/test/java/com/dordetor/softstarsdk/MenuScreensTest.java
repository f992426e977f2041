/*
 * Opens the easy-touch menu screens of a signed-in game, held by the SignedIn rule, and exercises
 * them against the local server. It covers the reward centre's event list, serial request and
 * copy; the server refusing the session; and the settings screen's transparency bar.
 */
package com.dordetor.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sdkserver.SdkServer;
import testing.Host;
import testing.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final SignedIn game = new SignedIn();

    /**
     * Clicks the floating button, picks the menu item by index, and returns the activity that the
     * pick started.
     */
    private <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        Host.easyTouchView(game.activity).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return Host.startedActivity(game.activity, screen);
    }

    @Test
    public void theRewardCentreShowsEventsAndGetsAndCopiesTheSerial() throws Exception {
        RewardPage page = openFromMenu(0, RewardPage.class);
        // The adapter is set only once the event list arrives, so waiting for it means the load
        // has finished.
        Host.await(() -> page.adapter != null);
        // The progress dialog is already closed once the events are shown.
        assertFalse(page.progressDialog.isShowing());
        assertEquals(2, page.adapter.getCount());
        assertEquals("週年慶禮包", page.adapter.getItem(1));
        // The first event's content appears without any selection; selecting index 1 then replaces
        // it.
        Host.await(() -> page.contentText.getText().toString().equals("新手專屬：金幣 x1000"));
        page.rewardSpinner.setSelection(1);
        Host.await(() -> page.contentText.getText().toString().equals("週年慶限定：鑽石 x50"));

        page.getCodeButton.performClick();
        // The serial arrives later; a non-empty field means the reply's desc was written into it.
        Host.await(() -> page.serialNumberText.getText().length() > 0);
        String serial = page.serialNumberText.getText().toString();
        // Twelve uppercase hex characters; the message argument shows the actual value if the
        // match fails.
        assertTrue(serial, serial.matches("[0-9A-F]{12}"));
        page.copyCodeButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(serial, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.closeButton.performClick();
        assertTrue(page.isFinishing());
        // Closing finishes the page with RESULT_OK, the result that makes the host show the button
        // again.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void aRefusalFromTheServerShowsTheMessageDialogAndLeavesNoEventToGetACodeFor() throws Exception {
        // A newly started server replaces the one the game signed in with, and the reward page's
        // request is then refused with the dialog checked below.
        game.server.stop();
        game.server = SdkServer.start(app);
        RewardPage page = openFromMenu(0, RewardPage.class);
        Host.await(() -> page.dialog != null);
        assertTrue(page.dialog.isShowing());
        assertEquals("登入資訊已失效，請重新登入", shadowOf(page.dialog).getMessage().toString());
        page.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's dismissal is posted as a message, so the main looper must run before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.dialog.isShowing());
        page.getCodeButton.performClick();
        // With no event loaded, the get-code button starts no request and shows no progress
        // dialog.
        assertFalse(page.progressDialog.isShowing());
    }

    @Test
    public void theSettingsBarSetsItsTextAndThePanelsAlpha() {
        TouchViewSetting setting = openFromMenu(1, TouchViewSetting.class);
        Drawable panel = setting.configLayout.getBackground();
        // The bar opens at 65, shown as 65/100, which sets the panel's alpha to 165, that is 65 ×
        // 255 / 100 rounded down.
        assertEquals(65, setting.seekBar.getProgress());
        assertEquals("65/100", setting.tx_seekbar_val.getText().toString());
        assertEquals(165, panel.getAlpha());
        setting.seekBar.setProgress(80);
        assertEquals("80/100", setting.tx_seekbar_val.getText().toString());
        // 80 gives 204 by the same formula.
        assertEquals(204, panel.getAlpha());
        setting.seekBar.setProgress(5);
        // 5 gives 25, more than the 12 that the formula alone would give, so low settings keep the
        // panel partly visible.
        assertEquals(25, panel.getAlpha());
    }
}
