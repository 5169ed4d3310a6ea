package com.priravan.dogsibawigetmaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a phone would: permissions granted, MainActivity built, and the service
 * started with the intent that the activity sent. Robolectric records started services without
 * running them, so handing that intent on is the host's part that this plays.
 */
final class Phone {
    ActivityController<MainActivity> main;
    ServiceController<MyService> service;
    Intent serviceIntent;

    static Phone start() {
        MyService.instance = null;
        MyService.hatArray = null;
        MyService.glassesArray = null;
        MyAccessibilityService.sPackageName = null;
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // the phone's public folders; background tasks run as they are started
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_TASKS);
        Phone phone = new Phone();
        phone.main = Robolectric.buildActivity(MainActivity.class).setup();
        phone.serviceIntent = shadowOf(app).getNextStartedService();
        phone.startService();
        return phone;
    }

    /** Hands the service intent that the app sent to a new MyService. */
    void startService() {
        service = Robolectric.buildService(MyService.class, serviceIntent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    MainActivity activity() {
        return main.get();
    }

    /** Clicks a view of the main screen and runs what it posted. */
    void click(int id) {
        activity().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the given time pass on the main looper. */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void touch(View view, int action, float rawX, float rawY) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 50);
        touch(view, MotionEvent.ACTION_UP, 10, 50);
    }

    /** The overlays that the app put in the WindowManager, oldest first. */
    static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.getClass().getPackage() == Phone.class.getPackage()) overlays.add(view);
        }
        return overlays;
    }
}
