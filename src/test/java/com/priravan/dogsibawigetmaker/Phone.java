package com.priravan.dogsibawigetmaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a phone would: permissions granted, MainActivity built, and the service
 * started with the intent that the activity sent. Robolectric records started services without
 * running them, so handing that intent on is the host's part that this plays.
 */
final class Phone {
    ActivityController<MainActivity> main;
    ServiceController<MyService> service;

    static Phone start() {
        MyService.instance = null;
        MyService.hatArray = null;
        MyService.glassesArray = null;
        MyAccessibilityService.sPackageName = null;
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_TASKS);
        Phone phone = new Phone();
        phone.main = Robolectric.buildActivity(MainActivity.class).setup();
        phone.startService();
        return phone;
    }

    /** Hands the service intent that the app sent last to a new MyService. */
    void startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    MainActivity activity() {
        return main.get();
    }

    /** The views that the app put in the WindowManager, oldest first. */
    static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }
}
