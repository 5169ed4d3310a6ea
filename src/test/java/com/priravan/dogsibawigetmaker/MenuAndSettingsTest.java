/*
 * Covers the main menu and the settings screen: which activity or chooser each entry starts, and
 * how each settings switch reads and writes its preference. It also checks the report, other apps,
 * up and reset actions, including reset putting the main screen's slots back to their defaults.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {

    @Test
    public void theMenuOpensSettingsSharesTheAppAndSavesTheWidgets() throws Exception {
        Phone phone = Phone.start();
        ShadowActivity main = shadowOf(phone.activity());
        // The settings menu entry and the bnt_otherapp button both start SettingActivity.
        main.clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
        phone.click(R.id.bnt_otherapp);
        assertEquals(SettingActivity.class.getName(), main.getNextStartedActivity().getComponent().getClassName());

        // ShareTest.chosen unwraps the chooser, so the inner send intent and its text can be
        // checked.
        main.clickMenuItem(R.id.action_share);
        Intent send = ShareTest.chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://goo.gl/tXbrbN", send.getStringExtra(Intent.EXTRA_TEXT));

        phone.click(R.id.btn_add);
        Phone.idle(1000);
        main.clickMenuItem(R.id.action_save);
        // Save stores one widget record, since splitting the saved text on @ gives one part.
        assertEquals(1, WidgetTest.saved().split("@").length);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Saving shows a MyProgressDialog, which is dismissed within a second of looper time.
        assertTrue(progress instanceof MyProgressDialog && progress.isShowing());
        Phone.idle(1000);
        assertFalse(progress.isShowing());
    }

    @Test
    public void eachSwitchShowsAndStoresItsSetting() {
        Phone phone = Phone.start();
        MySharedPreferences preferences = new MySharedPreferences(phone.activity());
        // Presets 24hour and the DCIM path, so each switch's shown state can be told apart from
        // its default.
        preferences.put("24hour", true);
        preferences.put("path", Environment.DIRECTORY_DCIM);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] ids = {R.id.switch_visible, R.id.switch_24, R.id.switch_gallery, R.id.switch_effect, R.id.switch_mp4};
        boolean[] shown = new boolean[5];
        // Each switch is read, then clicked once, which flips its setting.
        for (int i = 0; i < 5; i++) {
            Switch view = (Switch) settings.findViewById(ids[i]);
            shown[i] = view.isChecked();
            view.performClick();
        }
        // The switches read visible off, 24 on, gallery on because the path is DCIM, effect off
        // and mp4 off. After the clicks every value is flipped, and gallery off turns the path
        // into Downloads.
        assertArrayEquals(new boolean[]{false, true, true, false, false}, shown);
        assertTrue(preferences.getValue("visible", false));
        assertFalse(preferences.getValue("24hour", true));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, preferences.getValue("path", ""));
        assertTrue(preferences.getValue("effect", false));
        assertTrue(preferences.getValue("mp4", false));
    }

    @Test
    public void reportOtherAppsUpAndResetDoTheirParts() {
        Phone phone = Phone.start();
        phone.click(R.id.rb_h2);
        // Puts hat5 into slot index 1 and sets effect, so the reset below has something to undo.
        ItemTest.pick(phone, R.id.imgbtn_hats, 1);
        MySharedPreferences preferences = new MySharedPreferences(phone.activity());
        preferences.put("effect", true);

        // Pausing the main screen here means the resume at the end takes it through its return
        // path after the reset.
        phone.main.pause();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        ShadowActivity shadow = shadowOf(settings);
        settings.findViewById(R.id.btn_report).performClick();
        Intent mail = ShareTest.chosen();
        // Report opens a chooser for an email intent.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        settings.findViewById(R.id.btn_other).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=sampledev", store.getDataString());
        // Up in the action bar finishes the settings screen.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Reset clears the preferences, empties the saved items and finishes the screen.
        settings.findViewById(R.id.btn_init).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(preferences.getValue("effect", false));
        assertTrue(Utils.I().loadItems(settings).isEmpty());

        // back on the main screen the slots are the first four again, and the pool the rest
        phone.main.resume();
        assertArrayEquals(new Integer[]{R.drawable.hat0, R.drawable.hat1, R.drawable.hat2, R.drawable.hat3}, MyService.hatArray);
        assertEquals(java.util.Arrays.asList(R.drawable.hat4, R.drawable.hat5), phone.activity().mItemHats);
    }
}
