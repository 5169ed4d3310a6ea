/*
 * Covers the main screen's start. With every grant, the screen shows with the dog chosen, prompts
 * for accessibility and leads to its settings, and the service runs in the foreground with the
 * default slots. Without the overlay grant, the screen asks for the overlay and storage grants and
 * starts the service only after a granted result. It closes on a refusal, or when the overlay
 * grant is still missing on return.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheScreenAsksForAccessibilityAndStartsTheService() {
        Phone phone = Phone.start();
        MainActivity main = phone.activity();

        assertNotNull(main.findViewById(R.id.btn_add));
        assertNotNull(main.radioDog);
        assertTrue(main.radioDog.isChecked());

        // Phone.start clears the recorded package, so with no accessibility event yet the prompt
        // is the latest dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.desc_lollipoptask),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The prompt's positive button opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // The started service is MyService.instance and has posted a foreground notification.
        assertSame(phone.service.get(), MyService.instance);
        assertNotEquals(0, shadowOf(phone.service.get()).getLastForegroundNotificationId());
        // The default slots are the first four hats and the first four glasses, and the global
        // scale starts at 1.
        assertArrayEquals(new Integer[]{R.drawable.hat0, R.drawable.hat1, R.drawable.hat2, R.drawable.hat3}, MyService.hatArray);
        assertArrayEquals(new Integer[]{R.drawable.glasses0, R.drawable.glasses1, R.drawable.glasses2, R.drawable.glasses3}, MyService.glassesArray);
        assertEquals(1.0f, Utils.I().fGlobalScale, 0.001f);
    }

    @Test
    public void withoutPermissionsTheOverlayAndStorageGrantsAreAskedFor() {
        // A package is recorded but overlays are not allowed, so no accessibility prompt shows and
        // the service waits.
        MyAccessibilityService.sPackageName = "com.android.launcher";
        ShadowSettings.setCanDrawOverlays(false);
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Two activities are started for result, one of them the overlay settings for this app's
        // package URI; writing to storage is among the requested permissions.
        Intent permissions = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertNotNull(permissions);
        // Until a grant comes back, no service is started and no dialog shows.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowDialog.getLatestDialog());

        // the service starts once the grants come back; a refusal closes the screen
        String[] asked = {Manifest.permission.GET_TASKS};
        // A granted result starts the service with the app's package name as its action; a denied
        // one finishes the activity.
        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("com.priravan.dogsibawigetmaker", shadowOf(app).getNextStartedService().getAction());
        assertFalse(main.isFinishing());
        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutTheOverlayGrantOnReturnTheScreenCloses() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returning from the overlay request while overlays are still not allowed finishes the
        // screen.
        main.onActivityResult(MainActivity.OVERLAY_PERMISSION_REQ_CODE, 0, null);
        assertTrue(main.isFinishing());
    }
}
