/*
 * Accessibility service that reports which app's window came to the foreground by broadcasting its
 * package name inside this app. On devices below API 18 it also forwards other apps' notifications
 * to NotificationProcessor. onServiceConnected must run first, because it chooses the event types
 * and reads the default input method that onAccessibilityEvent compares against.
 */
package com.welvelia.msb;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class MaterialAccessibilityService extends AccessibilityService {
    /**
     * Default input method id, set in onServiceConnected.
     */
    String inputMethod;
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // From API 18 the service subscribes only to window-state events, so every event takes
        // this branch; below API 18 it receives all types and only window-state events come here.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Any exception is swallowed, so a failing event is skipped and later events are still
            // handled.
            try {
                String packageName = event.getPackageName().toString();

                Log.d("App detected:", ""+ packageName );
                // The default input method is stored as "package/class"
                if (!inputMethod.startsWith(packageName + "/")) {
                    // setPackage limits the broadcast to receivers in this app.
                    sendBroadcast(new Intent("com.welvelia.msb.WINDOW").setPackage(getPackageName()).putExtra("name", packageName));
                }
            } catch (Exception e) {
            }
        }
        else if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            try {
                if (android.os.Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    final Notification notification = (Notification) event.getParcelableData();
                    if (notification != null) {
                        String app = event.getPackageName().toString();
                        // Notifications posted by this app itself are skipped.
                        if (!app.equals(getPackageName())) {
                            // The ongoing flag is read from the notification's flag bits and
                            // passed on together with the app name and the source tag
                            // "accessibility".
                            boolean ongoing = (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
                            new NotificationProcessor().handleNotification(notification, app, null, 0, null, getApplicationContext(), "accessibility", ongoing);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onInterrupt() {}

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        else {
            config.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        }
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        setServiceInfo(config);
        inputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    }
}
