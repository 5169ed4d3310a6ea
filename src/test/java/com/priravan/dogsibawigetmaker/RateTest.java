/*
 * Checks the rating popup. It stays away for eleven starts of the main screen, shows on the
 * twelfth and resets the start count. Once dont-show-again is kept, it no longer appears.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RateTest {

    static Dialog startMain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theTwelfthStartAsksForARatingUntilDontShowAgainIsKept() {
        // With a package already recorded, no accessibility prompt shows, so the latest dialog can
        // only be the rating popup.
        MyAccessibilityService.sPackageName = "com.example.launcher";
        MySharedPreferences preferences = new MySharedPreferences(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 11; i++) assertNull(startMain());
        AlertDialog popup = (AlertDialog) startMain();
        assertTrue(popup.isShowing());
        assertEquals(0, preferences.getValue("PREF_MAIN_RATE_COUNT", -1));

        int[] buttons = {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int button : buttons) {
            // A count of 11 makes the next start the twelfth, so the popup shows for each button.
            preferences.put("PREF_MAIN_RATE_COUNT", 11);
            popup = (AlertDialog) startMain();
            boolean tick = button != DialogInterface.BUTTON_NEUTRAL;
            ((CheckBox) popup.findViewById(R.id.skip)).setChecked(tick);
            popup.getButton(button).performClick();
            ShadowLooper.idleMainLooper();
            // The default is the opposite of the expected value, so a missing entry fails the
            // check. The neutral button with the box unticked stores false.
            assertEquals(tick, preferences.getValue("PREF_MAIN_RATE", !tick));
            assertFalse(popup.isShowing());
        }
        preferences.put("PREF_MAIN_RATE_COUNT", 11);
        // The old popup is still the latest dialog, so no new one was made, and the count stays at
        // 11.
        assertTrue(startMain() == popup);
        assertEquals(11, preferences.getValue("PREF_MAIN_RATE_COUNT", -1));
    }
}
