/*
 * Checks that the overlays follow the foreground app that the accessibility service reports. The
 * widget and the upload panel hide while a non-home app is in front and show again over the
 * registered launcher. Once the visible preference is on, they stay visible off the home screen.
 */
package com.priravan.dogsibawigetmaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    MyAccessibilityService accessibility;

    /**
     * Feeds the service a window-state change for the given package, as the system does when that
     * app comes to the front.
     */
    void front(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        accessibility.onAccessibilityEvent(event);
    }

    @Test
    public void widgetsHideAwayFromTheHomeScreenUnlessVisibleIsOn() {
        Phone phone = Phone.start();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        // Registers the launcher as the answer to the home intent, so DetectHomeScreen's package
        // query finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        phone.click(R.id.btn_add);
        View widget = Phone.overlays().get(0);
        MyService.instance.showUpload("http://127.0.0.1/a.gif");
        View upload = MyService.instance.uploadLayout;
        accessibility = Robolectric.setupService(MyAccessibilityService.class);

        front("com.example.mail");
        assertEquals("com.example.mail", MyAccessibilityService.sPackageName);
        assertEquals(View.INVISIBLE, widget.getVisibility());
        assertEquals(View.INVISIBLE, upload.getVisibility());
        front("com.example.launcher");
        assertEquals(View.VISIBLE, widget.getVisibility());
        assertEquals(View.VISIBLE, upload.getVisibility());
        // An event with no package name leaves the last recorded package in place.
        front(null);
        assertEquals("com.example.launcher", MyAccessibilityService.sPackageName);

        // With visible set, a non-home app in front no longer hides the widget.
        new MySharedPreferences(phone.activity()).put("visible", true);
        front("com.example.mail");
        assertEquals(View.VISIBLE, widget.getVisibility());
    }
}
