/*
 * Listens for window state changes, keeps the package name of the window that came up in the
 * static sPackageName, and asks the running MyService to recheck overlay visibility.
 */
package com.priravan.dogsibawigetmaker;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {

    public static String sPackageName = null;
    public MyAccessibilityService() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // A null or empty name keeps the previous value.
            if( event.getPackageName() != null && event.getPackageName().length() > 0 )
                sPackageName = event.getPackageName().toString();

            if(MyService.instance != null) {
                MyService.instance.DetectCheck();
            }
        }
    }

    @Override
    public void onInterrupt() {

    }
}
