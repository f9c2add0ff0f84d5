package com.welvelia.msb.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welvelia.msb.NotificationListenerService;
import com.welvelia.msb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.apps.ResourceUtils;
import app.ui.DisplayUtils;

@RunWith(RobolectricTestRunner.class)
public class StatusBarServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SharedPreferences colorPrefs = app.getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);
    private ServiceController<MaterialAccessibilityService4> controller;
    private MaterialAccessibilityService4 service;

    @Before
    public void grantPhoneState() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    /** Creates and connects the service; its windows are laid out at the next idle. */
    private void start() {
        controller = Robolectric.buildService(MaterialAccessibilityService4.class).create();
        service = controller.get();
        service.onServiceConnected();
    }

    private void connect() {
        start();
        idle();
        // The host's screen has no status bar of its own: the app in front leaves room for one
        layOutAnchor(ResourceUtils.getStatusBarHeight(app.getResources()));
    }

    /** Lays the full-height anchor out as the app in front leaves it, less the given height. */
    private void layOutAnchor(int heightLeftOut) {
        DisplayMetrics metrics = new DisplayMetrics();
        service.windowManager.getDefaultDisplay().getMetrics(metrics);
        MaterialAccessibilityService4.getAnchorView(service).layout(0, 0, 0, metrics.heightPixels - heightLeftOut);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void update(String what) {
        send(new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", what));
    }

    private List<View> windowViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    private <T extends View> T bar(int id) {
        return service.panel.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) bar(id)).getText().toString();
    }

    private int drawableRes(int id) {
        return shadowOf(((ImageView) bar(id)).getDrawable()).getCreatedFromResId();
    }

    private int batteryIconFor(int level, int status) {
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra(BatteryManager.EXTRA_STATUS, status));
        return drawableRes(R.id.battery_icon);
    }

    private int barColor() {
        return ((ColorDrawable) service.panel.getBackground()).getColor();
    }

    private void windowOf(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        idle();
    }

    private static int darker(int color, float keep) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= keep;
        return Color.HSVToColor(hsv);
    }

    @Test
    public void connectAddsTheBarWithTheClock() {
        prefs.edit().putBoolean("clock_12_hour", true).commit();
        connect();
        assertTrue(MaterialAccessibilityService4.isConnected());
        List<View> views = windowViews();
        assertTrue(views.contains(service.panel));
        assertTrue(views.contains(MaterialAccessibilityService4.getAnchorView(service)));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.panel.getLayoutParams();
        assertEquals(ResourceUtils.getStatusBarHeight(app.getResources()), params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, params.type);
        View anchor = MaterialAccessibilityService4.getAnchorView(service);
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, ((WindowManager.LayoutParams) anchor.getLayoutParams()).type);
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date()), text(R.id.clock_left));

        // A time tick refreshes the clock
        prefs.edit().putBoolean("clock_12_hour", false).commit();
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), text(R.id.clock_left));
    }

    @Test
    public void easyModeMakesTheBarTaller() {
        prefs.edit().putBoolean("easyMode", true).commit();
        connect();
        // The first window holds the status bar height, the easy mode one is read in setup
        update("easyMode");
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.panel.getLayoutParams();
        assertEquals(ResourceUtils.getStatusBarHeight(app.getResources()) + DisplayUtils.dpToPx(app, 10), params.height);
        assertEquals(View.INVISIBLE, bar(R.id.icon_row_right).getVisibility());
        // The anchor that tells a fullscreen app is back in the window
        assertTrue(windowViews().contains(MaterialAccessibilityService4.getAnchorView(service)));
    }

    @Test
    public void batteryShowsItsLevelAndBand() {
        connect();
        assertEquals(R.drawable.ic_battery_50, batteryIconFor(55, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("55%", text(R.id.battery_percent));
        assertEquals(View.GONE, bar(R.id.battery_percent).getVisibility());

        prefs.edit().putBoolean("showBatteryPercent", true).commit();
        update("batteryPercent");
        assertEquals(View.VISIBLE, bar(R.id.battery_percent).getVisibility());
        assertEquals("55%", text(R.id.battery_percent));

        // Plugging the charger in or out carries no level
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals("55%", text(R.id.battery_percent));
        assertEquals(R.drawable.ic_battery_charging_50, drawableRes(R.id.battery_icon));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(R.drawable.ic_battery_50, drawableRes(R.id.battery_icon));
    }

    @Test
    public void batteryBandsFollowLevelAndCharging() {
        connect();
        assertEquals(R.drawable.ic_battery_alert, batteryIconFor(19, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(R.drawable.ic_battery_20, batteryIconFor(20, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(R.drawable.ic_battery_90, batteryIconFor(99, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(R.drawable.ic_battery_full, batteryIconFor(100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(R.drawable.ic_battery_charging_20, batteryIconFor(20, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(R.drawable.ic_battery_charging_30, batteryIconFor(30, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(R.drawable.ic_battery_charging_90, batteryIconFor(90, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(R.drawable.ic_battery_full, batteryIconFor(100, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    @Test
    public void wifiSignalAndDataType() {
        connect();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-60);
        shadowOf(wifi).setConnectionInfo(info);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(View.VISIBLE, bar(R.id.wifi_icon).getVisibility());
        assertEquals(R.drawable.stat_sys_wifi_80, drawableRes(R.id.wifi_icon));

        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(View.GONE, bar(R.id.wifi_icon).getVisibility());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(signal(3));
        idle();
        assertEquals(R.drawable.stat_sys_signal_3, drawableRes(R.id.signal_icon));

        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        service.phoneStateListener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        idle();
        assertEquals("4G", text(R.id.data_type_text));

        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        service.phoneStateListener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        idle();
        assertEquals("", text(R.id.data_type_text));
    }

    @Test
    public void headsetBluetoothRingerAndAirplane() {
        connect();
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(View.VISIBLE, bar(R.id.headset_icon).getVisibility());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(View.GONE, bar(R.id.headset_icon).getVisibility());

        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(View.VISIBLE, bar(R.id.alarm_icon).getVisibility());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(View.GONE, bar(R.id.alarm_icon).getVisibility());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(R.drawable.ic_4g_lte_mobiledata, drawableRes(R.id.data_icon));
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(R.drawable.ic_4g_mobiledata, drawableRes(R.id.data_icon));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        assertEquals(View.GONE, bar(R.id.data_icon).getVisibility());

        // Airplane mode stops signal listening until it is turned off
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertEquals(R.drawable.airplane_mode_active, drawableRes(R.id.signal_icon));
        shadowOf(telephony).setSignalStrength(signal(2));
        idle();
        assertEquals(R.drawable.airplane_mode_active, drawableRes(R.id.signal_icon));
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        shadowOf(telephony).setSignalStrength(signal(2));
        idle();
        assertEquals(R.drawable.stat_sys_signal_2, drawableRes(R.id.signal_icon));
    }

    private static SignalStrength signal(int level) {
        return new SignalStrength() {
            @Override
            public int getLevel() {
                return level;
            }
        };
    }

    private static StatusBarNotification notification(String packageName, String tag) {
        return new StatusBarNotification(packageName, packageName, 1, tag, Process.myUid(), 0,
                new Notification(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void notificationsReachTheIconRow() {
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.chat"));
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.chat", new ColorDrawable(Color.RED));
        prefs.edit().putBoolean("easyMode", true).commit();
        connect();
        NotificationListenerService listener = Robolectric.setupService(NotificationListenerService.class);
        listener.onNotificationPosted(notification("com.example.chat", "a"));
        listener.onNotificationPosted(notification("com.example.chat", "b"));
        listener.onNotificationPosted(notification(app.getPackageName(), "own"));
        idle();
        // The row is rebuilt from the cached icons when the bar is attached again
        update("easyMode");
        LinearLayout row = bar(R.id.icon_row_right);
        assertEquals(2, row.getChildCount());

        listener.onNotificationRemoved(notification("com.example.chat", "a"));
        idle();
        assertEquals(1, row.getChildCount());
        update("easyMode");
        assertEquals(1, row.getChildCount());
    }

    private static android.content.pm.PackageInfo packageInfo(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void savedColourOfTheAppInFrontColoursTheBar() {
        prefs.edit().putBoolean("colorAnimation", false).commit();
        colorPrefs.edit().putInt("com.example.dark", 0xFF203040).putInt("com.example.light", 0xFFF0F0F0).commit();
        connect();
        windowOf("com.example.dark");
        // Overlay type 1 darkens the colour
        assertEquals(darker(0xFF203040, 0.8f), barColor());
        update("overlayType");
        assertEquals(darker(0xFF203040, 0.8f), barColor());
        int lightTint = Color.WHITE;
        int darkTint = Color.argb(0xcd, 0, 0, 0);

        windowOf("com.example.light");
        assertEquals(darkTint, ((TextView) bar(R.id.clock_left)).getCurrentTextColor());
        windowOf("com.example.dark");
        assertEquals(lightTint, ((TextView) bar(R.id.clock_left)).getCurrentTextColor());
    }

    @Test
    public void themeColourIsUsedAndSavedAndAnimatedTo() {
        connect();
        // The bar shows the wallpaper, as it does for an app saved without a colour
        service.panel.setBackground(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(320, 24, Bitmap.Config.ARGB_8888)));
        windowOf(app.getPackageName());
        int primary = app.getResources().getColor(R.color.colorPrimary);
        assertEquals(primary, colorPrefs.getInt(app.getPackageName(), 0));
        assertEquals(darker(primary, 0.8f), barColor());
    }

    @Test
    public void blacklistedAppPausesTheBar() {
        colorPrefs.edit().putStringSet("blacklist", new HashSet<>(Collections.singleton("com.example.game"))).commit();
        connect();
        windowOf("com.example.game");
        assertFalse(windowViews().contains(service.panel));
        windowOf("com.android.systemui");
        assertFalse(windowViews().contains(service.panel));
        windowOf("com.example.other");
        assertTrue(windowViews().contains(service.panel));
    }

    @Test
    public void rightNotchKeepsTheRightIconsLeftOfIt() {
        start();
        // A notch in the right third of the screen's top, seen before the bar is laid out
        int width = app.getResources().getDisplayMetrics().widthPixels;
        Rect notch = new Rect(width * 3 / 4, 0, width, 40);
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 40, 0, 0), null, notch, null, null)).build();
        ReflectionHelpers.setField(service.panel.getParent(), "mLastWindowInsets", insets);
        idle();
        assertEquals(0.75f, guidePercent(R.id.guideline_right_outer), 0.001f);
        assertEquals(0.375f, guidePercent(R.id.guideline_right), 0.001f);
        assertEquals(0.375f, guidePercent(R.id.guideline_left), 0.001f);
    }

    private float guidePercent(int id) {
        return ((ConstraintLayout.LayoutParams) bar(id).getLayoutParams()).guidePercent;
    }

    @Test
    public void fullscreenAppHidesTheBar() {
        connect();
        layOutAnchor(0);
        assertFalse(windowViews().contains(service.panel));
        layOutAnchor(100);
        assertTrue(windowViews().contains(service.panel));
    }

    @Test
    public void settingsReachTheRunningBar() {
        connect();
        prefs.edit().putString("clock_position", "2").commit();
        update("clock_position");
        assertEquals(View.VISIBLE, bar(R.id.clock_center).getVisibility());
        assertEquals(View.GONE, bar(R.id.clock_left).getVisibility());

        prefs.edit().putBoolean("clock_12_hour", true).commit();
        update("clock_12_hour");
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date()), text(R.id.clock_center));

        prefs.edit().putString("overlayType", "2").putBoolean("colorAnimation", false).commit();
        update("colorAnimation");
        colorPrefs.edit().putInt("com.example.app", 0xFF203040).commit();
        update("overlayType");
        assertNotNull(bar(R.id.background_bar).getBackground());
        windowOf("com.example.app");
        // Type 2 keeps the colour as it is, and without animation it is set at once
        assertEquals(0xFF203040, barColor());

        // An update with no extra sets the bar up again
        prefs.edit().putBoolean("showBatteryPercent", true).commit();
        send(new Intent("MaterialAccessibilityService4.UPDATE"));
        assertEquals(View.VISIBLE, bar(R.id.battery_percent).getVisibility());

        send(new Intent("MaterialAccessibilityService4.TURN_OFF"));
        assertEquals(View.GONE, service.panel.getVisibility());
        assertFalse(MaterialAccessibilityService4.isConnected());
        send(new Intent("MaterialAccessibilityService4.TURN_ON"));
        assertEquals(View.VISIBLE, service.panel.getVisibility());
        assertTrue(MaterialAccessibilityService4.isConnected());
    }

    @Test
    public void defaultColourSavedBySettingsReachesTheBar() {
        prefs.edit().putBoolean("colorAnimation", false).putString("overlayType", "3").commit();
        installLaunchable("com.example.plain");
        connect();
        colorPrefs.edit().putInt("default_color", 0xFF102030).commit();
        update("key_update_default_color");
        // An app whose theme gives no colour takes the default colour
        windowOf("com.example.plain");
        assertEquals(0xFF102030, colorPrefs.getInt("com.example.plain", 0));
        assertEquals(0xFF102030, barColor());
    }

    private void installLaunchable(String packageName) {
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).installPackage(packageInfo(packageName));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void destroyUnregistersAndRemovesTheViews() {
        connect();
        int before = shadowOf(app).getRegisteredReceivers().size();
        View panel = service.panel;
        controller.destroy();
        assertEquals(before - 8, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(windowViews().contains(panel));
        assertFalse(MaterialAccessibilityService4.isConnected());
    }
}
