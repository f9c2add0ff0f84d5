/*
 * Runs an accessibility service that draws its own status bar panel as an overlay window across
 * the top of the screen and keeps that panel in step with device state and the app in front.
 * onServiceConnected builds the panel and an invisible full-height anchor window. setupPanel then
 * registers system receivers (clock, battery, wifi, bluetooth, ringer, headset, airplane mode) and
 * local ones (notifications, window changes), and each receiver pushes its state into the
 * StatusBarView. onAccessibilityEvent turns window state changes into a local broadcast, and
 * windowReceiver uses it to show or hide the panel and to pick a color from the colorPrefs cache,
 * the app's theme or the wallpaper. Settings changes arrive through the UPDATE, TURN_ON and
 * TURN_OFF broadcasts; onServiceConnected must set the panel, preferences and managers before
 * setupPanel runs, and onDestroy undoes the registrations.
 */
package com.welvelia.msb.services;

import compat.WindowUtils;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvelia.msb.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.apps.ResourceUtils;

import telephony.SignalLevelProvider;

import app.ui.DisplayUtils;
import app.ui.MobileNetworkCheck;

import app.ui2.StatusBarView;

public class MaterialAccessibilityService4 extends AccessibilityService {

    /**
     * Tasks created once in setupPanel and bound to the service instance that created them; being
     * static, they are replaced when a later instance runs its first setup.
     */
    public static Runnable batteryPercentTask, tintTask, dataTypeTask;
    public static Runnable refreshTask, signalTask, overlayTypeTask;
    /**
     * Set in onServiceConnected to the pattern chosen by the clock_12_hour preference.
     */
    public static SimpleDateFormat timeFormat;
    public static Handler handler = new Handler();
    /**
     * Reported by isConnected; true from onServiceConnected or TURN_ON until TURN_OFF or
     * onDestroy.
     */
    private static boolean connected;
    /**
     * Value stored in colorPrefs for a package whose panel shows the wallpaper strip instead of a
     * color.
     */
    private final int noColorSentinel = -2;
    /**
     * Default of the colorPrefs lookup in windowReceiver, meaning no color is cached for the
     * package yet; updatePanelColorFromApp resolves a theme color only in that case.
     */
    private final int unknownColorSentinel = -1;
    Resources resources;
    ActivityManager activityManager;
    public StatusBarView panel;
    public WindowManager windowManager;
    /**
     * Package whose color was last applied; windowReceiver skips the color lookup while windows
     * keep coming from it.
     */
    String lastPackage;
    /**
     * Zero-width, full-height overlay whose measured height shows whether the foreground app hides
     * the system bars.
     */
    private View anchorView;
    WindowManager.LayoutParams panelLayoutParams;
    /**
     * paused flips on each switch between a blacklisted and another package, so .PAUSE and .START
     * are each sent once per switch; tintTask refreshes panelTint; darkenOverlay makes
     * applyPanelColor dim the color.
     */
    boolean paused = true, panelTint, darkenOverlay;
    /**
     * panelColor is the base color before easy-mode or overlay dimming, and it can hold a sentinel
     * right after a colorPrefs lookup; wifiLevel runs 0 to 4.
     */
    int batteryLevel, panelColor = -7633665, wifiLevel;
    /**
     * Fallback when an app's theme yields no color; loadPreferences reads it from colorPrefs.
     */
    private int defaultColor;
    /**
     * Records whether the icons are currently tinted dark, so tintDark and tintLight are called
     * only when the needed tint changes.
     */
    boolean charging, darkIcons = false;
    /**
     * colorAnimation chooses between an animated and an immediate color change in applyPanelColor;
     * easyMode makes the panel taller and much darker.
     */
    private boolean colorAnimation, easyMode;
    WifiManager wifiManager;
    SignalLevelProvider phoneStateListener;
    TelephonyManager telephonyManager;
    /**
     * Packages for which the panel is hidden; onServiceConnected always adds com.android.systemui.
     */
    private Set<String> blacklist;
    /**
     * colorPrefs holds the per-package color cache, the blacklist and default_color; prefs holds
     * the user settings.
     */
    SharedPreferences colorPrefs, prefs;
    /**
     * Guards setupPanel so receivers, tasks and the anchor window are set up only on its first
     * call.
     */
    private boolean initialized = false;
    /**
     * Applies setting changes while the service runs. UPDATE with an update_this key refreshes
     * only that part, UPDATE without the key reruns setupPanel, and TURN_OFF and TURN_ON hide or
     * show the panel through visibility while its window stays attached.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "MaterialAccessibilityService4.UPDATE":
                    String updateString = intent.getStringExtra("update_this");
                    if (updateString == null) {
                        reinitPanel(MaterialAccessibilityService4.this);
                        break;
                    }
                    switch (updateString) {
                        case "batteryPercent":
                            panel.setBatteryText(prefs.getBoolean("showBatteryPercent", false), batteryLevel + "%");
                            break;
                        case "clock_position":
                            panel.updateClockPosition();
                            break;
                        case "clock_12_hour":
                            panel.updateClockText();
                            break;
                        case "overlayType":
                            String overlayType = prefs.getString("overlayType", "1");
                            // Maps the value to the two flags: "1" darken only, "2" background
                            // only, "3" neither, "4" both; any other value leaves both flags as
                            // they were, and the color is still reapplied.
                            switch (overlayType) {
                                case "1":
                                    darkenOverlay = true;
                                    panel.setBackgroundActive(false);
                                    break;
                                case "3":
                                    darkenOverlay = false;
                                    panel.setBackgroundActive(false);
                                    break;
                                case "2":
                                    darkenOverlay = false;
                                    panel.setBackgroundActive(true);
                                    break;
                                case "4":
                                    darkenOverlay = true;
                                    panel.setBackgroundActive(true);
                                    break;
                            }
                            refreshColor(MaterialAccessibilityService4.this);
                            break;
                        case "colorAnimation":
                            setColorAnimation(MaterialAccessibilityService4.this, prefs.getBoolean("colorAnimation", true));
                            break;
                        case "easyMode":
                            // The panel goes back to the initial color until the next app
                            // switch.
                            panelColor = -7633665;
                            recreateViewsFrom(MaterialAccessibilityService4.this);
                            panel.resetIcons();
                            break;
                        case "key_update_default_color":
                            // Rereads default_color and colorAnimation; the panel's current color
                            // is not recomputed here.
                            loadPreferences();
                            break;
                    }
                    break;
                case "MaterialAccessibilityService4.TURN_OFF":
                    panel.setVisibility(View.GONE);
                    setConnected(false);
                    break;
                case "MaterialAccessibilityService4.TURN_ON":
                    panel.setVisibility(View.VISIBLE);
                    setConnected(true);
                    break;
            }
        }
    };
    BroadcastReceiver timeReceiver, batteryReceiver, wifiReceiver, bluetoothReceiver, ringerReceiver, headsetReceiver, airplaneReceiver, windowReceiver, notificationReceiver;

    private void registerAirplaneReceiver() {
        airplaneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Airplane mode on stops signal listening and shows the airplane icon; off resumes
                // listening with the same flags setupPanel uses.
                if (intent.getBooleanExtra("state", false)) {
                    telephonyManager.listen(phoneStateListener, SignalLevelProvider.LISTEN_NONE);
                    panel.setAirplaneIcon();
                } else {
                    telephonyManager.listen(phoneStateListener, SignalLevelProvider.LISTEN_SIGNAL_STRENGTHS | SignalLevelProvider.LISTEN_DATA_ACTIVITY);
                }
            }
        };
        registerReceiver(airplaneReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    private void registerBatteryReceiver() {
        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The charger broadcasts carry no level or status extra, so the last level is
                // kept and their action alone tells whether it charges.
                batteryLevel = intent.getIntExtra("level", batteryLevel);
                // Example: a POWER_CONNECTED intent has no status extra, so the status reads -1,
                // but the action check still sets charging; POWER_DISCONNECTED has neither and
                // sets it false.
                charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        -1) == BatteryManager.BATTERY_STATUS_CHARGING
                        || Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());

                panel.setBatteryPercent(batteryLevel + "%");
                int iconSource = getBatteryIcon(MaterialAccessibilityService4.this);
                panel.setBatteryIcon(iconSource);

            }
        };

        // All three actions reach the one receiver, which tells them apart by their extras and
        // action.
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        registerReceiver(batteryReceiver, batteryFilter);
    }

    private void registerBluetoothReceiver() {
        bluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // An intent without an action is ignored.
                if (action == null) {
                    return;
                }
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Only the on and off states change the panel; the turning-on and turning-off
                    // states leave it as it is.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                            == BluetoothAdapter.STATE_ON) {
                        panel.showAlarm();
                    } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                            == BluetoothAdapter.STATE_OFF) {
                        panel.hideAlarm();
                    }
                }
            }
        };
        // From Android 13 on, the registration must state whether the receiver is exported, so
        // RECEIVER_NOT_EXPORTED is passed there and the older overload is used before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void registerTimeReceiver() {
        timeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                panel.updateClockText();
            }
        };
        // TIME_TICK arrives once a minute, so the clock text is redrawn every minute.
        registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void registerHeadsetReceiver() {
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // The state extra is 0 when unplugged and 1 when plugged; a missing extra gives -1
                // and changes nothing.
                int currentHeadsetState = intent.getIntExtra("state", -1);
                switch (currentHeadsetState) {
                    case 0:
                        panel.setHeadset(false);
                        break;
                    case 1:
                        panel.setHeadset(true);
                        break;
                }
            }
        };
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private void registerRingerReceiver() {
        // Without an audio service no ringer receiver is registered, and ringerReceiver stays
        // null.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) {
            return;
        }
        ringerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The ringer mode is read from AudioManager on each broadcast rather than from the
                // intent, and each of silent, normal and vibrate selects one panel call.
                if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    panel.hideDataIcon();
                } else {
                    if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        panel.showDataIcon();
                    } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        panel.showDataIconAlt();
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else
            registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    private void registerWifiReceiver() {
        wifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The state is read from WifiManager, not from the intent, so any network-state
                // broadcast refreshes the icon from the current values.
                final int wifiState = wifiManager.getWifiState();

                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                    // calculateSignalLevel with 5 levels returns 0 to 4, one for each wifi icon.
                    wifiLevel = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5);
                    // Example: an RSSI that maps to level 3 gives stat_sys_wifi_60 through
                    // getWifiIconRes.
                    int iconSource = getWifiIcon(MaterialAccessibilityService4.this);
                    panel.setWifiIcon(iconSource);

                } else {
                    panel.hideWifi();
                }

            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else
            registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Registers receivers, the signal listener and the tasks only on the first call. Every call,
     * including reruns from reinitPanel, reposts the battery, signal, tint and overlay tasks and
     * refreshes the panel state. Needs prefs, panel, anchorView, telephonyManager and
     * phoneStateListener, all set by onServiceConnected first.
     */
    private void setupPanel() {
        if (!initialized) {

            // easyMode is read before any receiver runs, so later color choices use it.
            easyMode = prefs.getBoolean("easyMode", false);
            loadPreferences();
            registerTimeReceiver();
            registerBatteryReceiver();
            registerWifiReceiver();
            registerBluetoothReceiver();
            registerRingerReceiver();
            registerHeadsetReceiver();
            registerAirplaneReceiver();
            registerNotificationReceiver();
            // registerWindowReceiver also paints panelColor, so the panel must already exist here.
            registerWindowReceiver();
            telephonyManager.listen(phoneStateListener,
                    SignalLevelProvider.LISTEN_SIGNAL_STRENGTHS | SignalLevelProvider.LISTEN_DATA_ACTIVITY);

            batteryPercentTask = new Runnable() {
                @Override
                public void run() {
                    if (panel != null)
                        panel.setBatteryText(prefs.getBoolean("showBatteryPercent", false), batteryLevel + "%");
                }
            };

            signalTask = new Runnable() {
                @Override
                public void run() {
                    // Any exception from the signal lookup is ignored, leaving the current icon in
                    // place.
                    try {
                        if (panel != null) {

                            panel.setSignalIcon(SignalLevelProvider.getSignalIcon());
                        }


                    } catch (Exception e) {
                    }
                }
            };

            // Same mapping as the overlayType case in updateReceiver.
            overlayTypeTask = new Runnable() {
                @Override
                public void run() {
                    String overlayType = prefs.getString("overlayType", "1");
                    switch (overlayType) {
                        case "1":
                            darkenOverlay = true;
                            panel.setBackgroundActive(false);
                            break;
                        case "3":
                            darkenOverlay = false;
                            panel.setBackgroundActive(false);
                            break;
                        case "2":
                            darkenOverlay = false;
                            panel.setBackgroundActive(true);
                            break;
                        case "4":
                            darkenOverlay = true;
                            panel.setBackgroundActive(true);
                            break;
                    }
                    refreshColor(MaterialAccessibilityService4.this);
                }
            };
            tintTask = new Runnable() {
                @Override
                public void run() {
                    panelTint = prefs.getBoolean("panel_tint", true);
                }
            };

            dataTypeTask = new Runnable() {
                @Override
                public void run() {
                    if (panel != null) {
                        panel.setDataType(getNetworkTypeLabel());
                    }
                }
            };
            // The hide and show tasks are posted from the anchor listener and windowReceiver, so
            // window adds and removes run later through the handler in posting order.
            hidePanelTask = () -> hidePanel();
            showPanelTask = () -> showPanel();

            refreshTask = new Runnable() {
                @Override
                public void run() {
                    panel.hideData();
                }
            };
        }
        // These four tasks are posted on every call, so reinitPanel reapplies the battery text,
        // signal icon, tint flag and overlay settings.
        handler.post(batteryPercentTask);
        handler.post(signalTask);
        handler.post(tintTask);
        handler.post(overlayTypeTask);
        panel.refreshState();
        // The anchor window is added only once here; recreateViews later puts it back with the
        // same params.
        if (!initialized) {
            initialized = true;

            DisplayMetrics realMetrics = new DisplayMetrics();
            // Computed once; the listener below reuses this height and the same metrics object on
            // every layout change.
            int navigationBarHeight = ResourceUtils.getNavigationBarHeight(this, getResources());

            // The invisible full-height anchor tells whether the foreground app is fullscreen
            anchorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (anchorView != null) {
                        windowManager.getDefaultDisplay().getMetrics(realMetrics);
                        // When the full-height anchor is as tall as the screen, with or without
                        // the navigation bar height added, the foreground app is taken to be
                        // fullscreen and the panel is removed; any other height puts the panel
                        // back.
                        if (realMetrics.heightPixels == anchorView.getHeight() ||
                                realMetrics.heightPixels + navigationBarHeight == anchorView.getHeight()) {
                            handler.post(hidePanelTask);

                        } else {
                            handler.post(showPanelTask);
                        }
                    }
                }
            });

            // Zero width keeps the anchor invisible, while its MATCH_PARENT height is what the
            // layout listener compares with the screen height.
            WindowManager.LayoutParams anchorParams = new WindowManager.LayoutParams(
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                            ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            anchorParams.gravity = Gravity.TOP;
            anchorParams.width = 0;
            anchorParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            try {
                // If this add fails, the anchor stays detached and the layout listener never
                // fires, so the panel is never hidden for fullscreen apps; the error is ignored.
                windowManager.addView(anchorView, anchorParams);
            } catch (Exception e) {
            }
            // The raw panelColor is painted now; the posted overlayTypeTask reapplies it through
            // applyPanelColor when it runs.
            panel.setBackgroundColor(panelColor);
        }
    }

    /**
     * Sets the top strip of the wallpaper, as tall as the status bar and as wide as the bitmap, as
     * the panel background and picks the icon tint for it; panelColor keeps its value.
     */
    private void updateWallpaper() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
        // Example: a 1080-pixel-wide wallpaper and a 63-pixel status bar give a 1080 x 63 strip
        // taken from the top-left corner.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), ResourceUtils.getStatusBarHeight(getResources()));
        panel.setBackground(new BitmapDrawable(resources, bitmap));
        // darkLauncher forces dark icons over the wallpaper, using the same darkIcons flag as
        // updatePanelColorFromApp so the two tint paths stay in step.
        if (prefs.getBoolean("darkLauncher", false) && !darkIcons) {
            panel.tintDark();
            darkIcons = true;
        } else {
            if (darkIcons) {
                panel.tintLight();
                darkIcons = false;
            }
        }
    }

    private void recreateViews() {
        easyMode = prefs.getBoolean("easyMode", false);
        try {
            // The views are removed before addPanelView adds the panel again with a height that
            // follows the freshly read easyMode; when the panel is not attached the exception is
            // ignored.
            windowManager.removeView(panel);
            windowManager.removeView(anchorView);
        } catch (Exception e) {
        }
        addPanelView();
        try {
            // The anchor goes back with the params it was first added with.
            windowManager.addView(anchorView, anchorView.getLayoutParams());
        } catch (Exception e) {
        }
        panel.setBackgroundColor(panelColor);
        applyPanelColor();
    }

    /**
     * Scans the enabled services of every feedback type for one whose package name and class name
     * both match this service.
     */
    public static boolean isServiceEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledServices =
                accessibilityManager.getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        // An empty list, or no matching entry, gives false.
        for (AccessibilityServiceInfo enabledService : enabledServices) {
            ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;
            if (enabledServiceInfo.packageName.equals(context.getPackageName())
                    && enabledServiceInfo.name.equals(MaterialAccessibilityService4.class.getName()))
                return true;
        }
        return false;
    }

    public static boolean isConnected() {
        return connected;
    }

    static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    /**
     * Acts only on window state changes. For each one it sends a local com.welvelia.msb.WINDOW
     * broadcast; the action extra is set only on a switch between a blacklisted and another
     * package, and the name extra only for packages outside the blacklist.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            try {
                // A null package name throws here and, like any other failure in this block, is
                // ignored, so that event sends no broadcast.
                String packageName = event.getPackageName().toString();
                Intent windowBroadcast = new Intent("com.welvelia.msb.WINDOW");
                // Example: going from a normal app to com.android.systemui sends .PAUSE with no
                // name; further systemui windows send a broadcast with neither extra; the next
                // normal app sends .START with its name.
                if (paused && blacklist.contains(packageName)) {
                    windowBroadcast.putExtra("action", ".PAUSE");
                    paused = false;
                } else if (!paused && !blacklist.contains(packageName)) {
                    windowBroadcast.putExtra("action", ".START");
                    paused = true;
                }
                if (!blacklist.contains(packageName)) {
                    windowBroadcast.putExtra("name", packageName);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(windowBroadcast);
            } catch (Exception e) {
            }
        } else
            switch (event.getEventType()) {
                case AccessibilityEvent.CONTENT_CHANGE_TYPE_CONTENT_DESCRIPTION:
                    break;
            }

    }

    /**
     * Removing a panel that is not attached, or adding one that is, throws; both methods ignore
     * the exception, so repeated hide or show posts change nothing.
     */
    private void hidePanel() {
        try {
            windowManager.removeView(panel);
        } catch (Exception e) {
        }
    }

    private void showPanel() {
        try {
            // Uses the params from the latest addPanelView, so the height set there, including the
            // easy-mode height, is kept.
            windowManager.addView(panel, panelLayoutParams);
        } catch (Exception e) {
        }
    }


    /**
     * Notifications arrive as local broadcasts; ACTION_ADD adds an icon, and the only other action
     * in the filter, ACTION_REMOVE, removes one.
     */
    private void registerNotificationReceiver() {
        notificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("NotificationListenerService.ACTION_ADD")) {
                    panel.addIcon(intent);
                } else {
                    panel.removeIconByIntent(intent);
                }
            }

        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("NotificationListenerService.ACTION_ADD");
        filter.addAction("NotificationListenerService.ACTION_REMOVE");
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, filter);

    }

    /**
     * Consumes the broadcasts sent by onAccessibilityEvent.
     */
    private void registerWindowReceiver() {
        panel.setBackgroundColor(panelColor);
        windowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String packageName = intent.getStringExtra("name");
                String action = intent.getStringExtra("action");
                // A named broadcast comes from a package outside the blacklist: .START shows the
                // panel, and a new package gets its color. An unnamed broadcast can only hide the
                // panel, on .PAUSE.
                if (packageName != null) {
                    if (action != null)
                        if (action.equals(".START")) {
                            handler.post(showPanelTask);
                        }

                    if (!packageName.equals(lastPackage)) {
                        // Cached value: -2 selects the wallpaper; a stored color goes to
                        // updatePanelColorFromApp, which only tints and applies it; -1 makes that
                        // method resolve the color from the app's theme.
                        panelColor = colorPrefs.getInt(packageName, unknownColorSentinel);
                        if (panelColor == noColorSentinel) {
                            refreshWallpaper(MaterialAccessibilityService4.this);
                        } else {
                            loadColorForPackage(MaterialAccessibilityService4.this, packageName);
                        }
                        // Set after the lookup, so a package keeps its panel color until another
                        // package comes to the front.
                        lastPackage = packageName;
                    }
                } else {
                    if (action != null)
                        if (action.equals(".PAUSE")) {
                            handler.post(hidePanelTask);
                        }
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(windowReceiver, new IntentFilter("com.welvelia.msb.WINDOW"));
    }

    /**
     * Resolves a color from the package's theme when none is cached and stores it in colorPrefs,
     * then picks the icon tint and applies the color.
     */
    @SuppressLint("ResourceType")
    private void updatePanelColorFromApp(String packageName) {
        if (panelColor == unknownColorSentinel) {
            try {
                PackageManager packageManager = getPackageManager();
                Context context = getApplicationContext();
                PackageManager contextPackageManager = context.getPackageManager();
                Resources packageResources = contextPackageManager.getResourcesForApplication(packageName);


                // Index 0 is the app's own colorPrimary attribute (getIdentifier gives 0 when the
                // app defines none), index 1 is the platform colorPrimary and index 2 is the
                // platform statusBarColor; the getColor indices below depend on this order.
                int[] attrs = new int[]{packageResources.getIdentifier("colorPrimary", "attr", packageName), android.R.attr.colorPrimary, android.R.attr.statusBarColor};
                Resources.Theme packageTheme = packageResources.newTheme();

                // An app with no launch intent gets defaultColor, which is neither cached nor
                // applied, and the method returns before tinting.
                Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName);
                if (launchIntentForPackage == null) {
                    panelColor = defaultColor;
                    return;
                } else {

                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    packageTheme.applyStyle(applicationInfo.theme, false);
                    TypedArray array = packageTheme.obtainStyledAttributes(attrs);
                    // The platform colorPrimary wins, then the app's own, then defaultColor; an
                    // app whose theme resolves to exactly defaultColor is treated as having no
                    // color.
                    panelColor = array.getColor(1, array.getColor(0, defaultColor));
                    if (panelColor == defaultColor) {
                        // Layer the launcher activity's theme over the application theme
                        ActivityInfo activityInfo = packageManager.getActivityInfo(launchIntentForPackage.getComponent(), 0);
                        packageTheme.applyStyle(activityInfo.theme, false);
                        array = packageTheme.obtainStyledAttributes(attrs);
                        panelColor = array.getColor(1, array.getColor(0, defaultColor));
                    }
                    // The last resort is statusBarColor, read from whichever theme was applied
                    // last.
                    if (panelColor == defaultColor) {
                        panelColor = array.getColor(2, defaultColor);
                    }
                    // Cached so that the next switch to this package reads it directly in
                    // windowReceiver and skips this lookup.
                    colorPrefs.edit().putInt(packageName, panelColor).apply();
                    array.recycle();
                }
            } catch (Exception e) {
                // Any failure, such as an uninstalled package, falls back to defaultColor without
                // caching it.
                panelColor = defaultColor;
            }
        }
        // A light color gets dark icons and a dark color gets light ones; darkIcons records which
        // tint is applied so tintDark and tintLight run only on a change.
        if (!isDarkColor(panelColor) && !darkIcons) {
            panel.tintDark();
            darkIcons = true;
        } else {
            if (darkIcons) {
                panel.tintLight();
                darkIcons = false;
            }
        }
        applyPanelColor();
    }

    /**
     * Paints the dimmed form of panelColor; a null panel, as after onDestroy, returns at once.
     */
    private void applyPanelColor() {
        if (panel == null)
            return;
        // Easy mode keeps 30% of the HSV value and the darken overlay keeps 80%; for example a
        // value of 1.0 becomes 0.3 or 0.8. panelColor itself is left as it is, so calling this
        // again gives the same color.
        int color = panelColor;
        if (easyMode) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.3f;
            color = Color.HSVToColor(hsv);
        } else {
            if (darkenOverlay) {
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                hsv[2] *= 0.8f;
                color = Color.HSVToColor(hsv);
            }
        }

        if (!colorAnimation) {
            panel.setBackgroundColor(color);
        } else {
            // The animation starts from the panel's current color; a wallpaper set by
            // updateWallpaper has none, so it starts from the new color.
            int from = panel.getBackground() instanceof ColorDrawable ? ((ColorDrawable) panel.getBackground()).getColor() : color;
            ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, color);
            // A 250 ms fade in which each frame writes the interpolated ARGB value; frames after
            // the panel is dropped do nothing.
            colorAnimator.setDuration(250);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (panel == null)
                        return;
                    panel.setBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });
            colorAnimator.start();
        }

    }

    @Override
    public void onInterrupt() {
    }

    public static Runnable showPanelTask, hidePanelTask;

    /**
     * Undoes onServiceConnected and setupPanel; setting panel to null turns the null-guarded
     * tasks, color changes and animation frames into no-ops.
     */
    @Override
    public void onDestroy() {
        setConnected(false);
        unregisterReceiver(timeReceiver);
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(ringerReceiver);
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(airplaneReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(windowReceiver);
        // Signal listening stops before the windows are removed.
        telephonyManager.listen(phoneStateListener, SignalLevelProvider.LISTEN_NONE);
        try {
            windowManager.removeView(panel);
            windowManager.removeView(anchorView);
        } catch (Exception e) {
        }
        panel = null;
        unregisterReceiver(updateReceiver);
    }

    /**
     * Maps batteryLevel in percent to an icon band. When not charging: 0-19 alert, then 20-29,
     * 30-49, 50-59, 60-79, 80-89 and 90-99 each have an icon, and 100 or more shows full; charging
     * merges 0-29 into one icon. Example: 25 gives ic_battery_20, or ic_battery_charging_20 while
     * charging. A negative level matches no band and shows the full icon.
     */
    private int getBatteryIconRes() {
        if (!charging) {
            if (batteryLevel >= 0 && batteryLevel < 20)
                return R.drawable.ic_battery_alert;
            else if (20 <= batteryLevel && batteryLevel < 30)
                return R.drawable.ic_battery_20;
            else if (30 <= batteryLevel && batteryLevel < 50)
                return R.drawable.ic_battery_30;
            else if (50 <= batteryLevel && batteryLevel < 60)
                return R.drawable.ic_battery_50;
            else if (60 <= batteryLevel && batteryLevel < 80)
                return R.drawable.ic_battery_60;
            else if (80 <= batteryLevel && batteryLevel < 90)
                return R.drawable.ic_battery_80;
            else if (90 <= batteryLevel && batteryLevel < 100)
                return R.drawable.ic_battery_90;
            else
                return R.drawable.ic_battery_full;
        } else {
            if (batteryLevel >= 0 && batteryLevel < 30)
                return R.drawable.ic_battery_charging_20;
            else if (30 <= batteryLevel && batteryLevel < 50)
                return R.drawable.ic_battery_charging_30;
            else if (50 <= batteryLevel && batteryLevel < 60)
                return R.drawable.ic_battery_charging_50;
            else if (60 <= batteryLevel && batteryLevel < 80)
                return R.drawable.ic_battery_charging_60;
            else if (80 <= batteryLevel && batteryLevel < 90)
                return R.drawable.ic_battery_charging_80;
            else if (90 <= batteryLevel && batteryLevel < 100)
                return R.drawable.ic_battery_charging_90;
            else
                return R.drawable.ic_battery_full;
        }
    }

    /**
     * Levels 1 to 4 have their own icons; 0 and any other value give stat_sys_wifi_0.
     */
    private int getWifiIconRes() {
        switch (wifiLevel) {
            case 1:
                return R.drawable.stat_sys_wifi_20;
            case 2:
                return R.drawable.stat_sys_wifi_40;
            case 3:
                return R.drawable.stat_sys_wifi_60;
            case 4:
                return R.drawable.stat_sys_wifi_80;
            default:
                return R.drawable.stat_sys_wifi_0;
        }
    }

    /**
     * Sets things up in this order: event filter, colorPrefs and blacklist, updateReceiver,
     * managers and preferences, the panel window, telephony, clock format, then setupPanel.
     */
    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        // Only window state changes are delivered, and they are all onAccessibilityEvent acts on.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;


        colorPrefs = getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);
        // Copy, since the set returned by SharedPreferences must not be modified in place.
        blacklist = new HashSet<String>(colorPrefs.getStringSet("blacklist", new HashSet<String>()));
        blacklist.add("com.android.systemui");
        setServiceInfo(info);

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("MaterialAccessibilityService4.UPDATE");
        updateFilter.addAction("MaterialAccessibilityService4.TURN_OFF");
        updateFilter.addAction("MaterialAccessibilityService4.TURN_ON");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, updateFilter);
        }


        resources = getResources();
        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Existing views are reused if this instance connects again.
        if (panel == null)
            panel = new StatusBarView(this);
        if (anchorView == null)
            anchorView = new View(this);
        // The panel window is added before setupPanel, whose receivers and tasks expect it to
        // exist.
        addPanelView();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        phoneStateListener = new SignalLevelProvider();
        telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        // 24-hour clock by default; clock_12_hour switches to a 12-hour pattern with an AM/PM
        // marker.
        String format = "HH:mm";
        if (prefs.getBoolean("clock_12_hour", false)) {
            format = "hh:mm a";
        }
        timeFormat = new SimpleDateFormat(format, Locale.getDefault());
        panel.updateClockText();
        setupPanel();
        setConnected(true);

    }

    /**
     * Builds panelLayoutParams and attaches the panel as a top overlay that takes neither touches
     * nor focus.
     */
    private void addPanelView() {
        if (panel == null) {
            return;
        }
        int statusBarHeight = ResourceUtils.getStatusBarHeight(getResources());
        int height =
                easyMode ? statusBarHeight + DisplayUtils.dpToPx(this, 10) : statusBarHeight;
        panelLayoutParams =
                new WindowManager.LayoutParams(
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
        panelLayoutParams.gravity = Gravity.TOP;
        panelLayoutParams.y = 0;
        panelLayoutParams.x = 0;
        panelLayoutParams.height = height;
        // Uses the platform input-method animation when the window appears and disappears.
        panelLayoutParams.windowAnimations = android.R.style.Animation_InputMethod;
        // On Android 9 and later, where display cutout modes exist, the short-edges mode is handed
        // to WindowUtils.setCutoutMode; anything that call throws is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WindowUtils.setCutoutMode(
                        panelLayoutParams,
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            } catch (Throwable t) {
            }
        }
        try {
            // A panel that is still attached is removed first, because adding an attached view
            // throws.
            if (panel != null && panel.getParent() != null) {
                windowManager.removeView(panel);
            }
            windowManager.addView(panel, panelLayoutParams);
        } catch (Exception e) {
            // A failed add is reported to Crashlytics and leaves the panel detached.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Gives the mobile network type label for the panel; when mobile data is off or the type is
     * not listed, the label is empty.
     */
    public String getNetworkTypeLabel() {
        if (MobileNetworkCheck.isMobileDataEnabled(MaterialAccessibilityService4.this)) {
            int networkType = telephonyManager.getNetworkType();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "G";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "E";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "H";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "H+";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
            }
        }
        return "";
    }

    protected void loadPreferences() {
        // Defaults are opaque black for default_color and animation on.
        defaultColor = colorPrefs.getInt("default_color", 0xff000000);
        colorAnimation = prefs.getBoolean("colorAnimation", true);
    }

    /**
     * Package-private static forwarders to private instance methods and fields; the receivers
     * above call several of them, passing this service.
     */
    static void reinitPanel(MaterialAccessibilityService4 service) {
        service.setupPanel();
    }

    static void refreshWallpaper(MaterialAccessibilityService4 service) {
        service.updateWallpaper();
    }

    static void recreateViewsFrom(MaterialAccessibilityService4 service) {
        service.recreateViews();
    }

    static int getWifiIcon(MaterialAccessibilityService4 service) {
        return service.getWifiIconRes();
    }

    static void refreshColor(MaterialAccessibilityService4 service) {
        service.applyPanelColor();
    }

    static int getBatteryIcon(MaterialAccessibilityService4 service) {
        return service.getBatteryIconRes();
    }

    static View getAnchorView(MaterialAccessibilityService4 service) {
        return service.anchorView;
    }

    static void setColorAnimation(MaterialAccessibilityService4 service, boolean anim) {
        service.colorAnimation = anim;
    }

    static void loadColorForPackage(MaterialAccessibilityService4 service, String packageName) {
        service.updatePanelColorFromApp(packageName);
    }

    // Perceived darkness from weighted RGB luminance
    public boolean isDarkColor(int color) {
        // Example: white (255, 255, 255) gives darkness 0 and counts as light, so it gets dark
        // icons; grey (128, 128, 128) gives about 0.5 and counts as dark. The boundary lies near a
        // weighted sum of 204 out of 255.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.2;
    }
}
