/*
 * Runs the floating status panel. onCreate builds the static PanelWindow and content panel, or
 * reuses them if they already exist, and collects system services. onStartCommand then wires the
 * notification and shortcut RecyclerViews and registers the broadcast receivers and the
 * phone-state listener. It also creates the static updater Runnables, posts some of them to the
 * shared Handler, shows the panel and goes foreground. Every receiver, listener and Runnable is
 * built with this service instance, and onDestroy unregisters the receivers, removes the panels
 * and nulls the statics. items and extras are index-parallel lists that back the notification and
 * shortcut adapters.
 */
package com.welvelia.msb.services;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.a.bl;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.welvelia.msb.HeadsUpService;
import com.welvelia.msb.MainActivity;
import com.welvelia.msb.NotificationListenerService;
import com.welvelia.msb.R;
import com.welvelia.msb.adapters.ItemClickHelper;
import com.welvelia.msb.adapters.NotificationAdapter;
import com.welvelia.msb.adapters.NotificationItem;
import com.welvelia.msb.adapters.ResourceHelper;
import com.welvelia.msb.adapters.ShortcutAdapter;
import com.welvelia.msb.adapters.ShortcutItem;
import com.welvelia.msb.panel.NotificationPanel;
import com.welvelia.msb.prefs.PreferenceStore;
import com.welvelia.msb.widgets.HorizontalPanel;
import com.welvelia.msb.widgets.PanelWindow;
import com.welvelia.msb.widgets.VerticalPanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MaterialService extends Service{
    public WindowManager windowManager;
    /**
     * Static, so onCreate builds it only when it is null, and onDestroy sets it back to null so
     * the next instance starts fresh.
     */
    public static PanelWindow mainPanel;
    public static HorizontalPanel contentPanel;
    NotificationAdapter notificationAdapter;
    ShortcutAdapter shortcutAdapter;
    RecyclerView notificationList;
    RecyclerView shortcutList;
    ResourceHelper resourceHelper;
    ActivityManager activityManager;
    SharedPreferences colorPrefs;
    SharedPreferences defaultPrefs;
    WifiManager wifiManager;
    TelephonyManager telephonyManager;
    SignalStateListener phoneListener;
    BroadcastReceiver timeTickReceiver;
    BroadcastReceiver dateReceiver;
    BroadcastReceiver batteryReceiver;
    BroadcastReceiver wifiReceiver;
    BroadcastReceiver wifiStateReceiver;
    BroadcastReceiver bluetoothReceiver;
    BroadcastReceiver ringerReceiver;
    BroadcastReceiver alarmReceiver;
    BroadcastReceiver actionReceiver;
    BroadcastReceiver headsetReceiver;
    BroadcastReceiver airplaneReceiver;
    BroadcastReceiver windowReceiver;
    WindowManager.LayoutParams panelLayoutParams;
    WindowManager.LayoutParams toastLayoutParams;

    public static Runnable clockUpdater;
    public static Runnable dateUpdater;
    public static Runnable wifiUpdater;
    public static Runnable signalUpdater;
    public static Runnable batteryUpdater;
    public static Runnable windowUpdater;
    public static Runnable itemsUpdater;
    public static Runnable colorUpdater;
    public static Runnable colorLoader;
    public static Runnable signalLevelUpdater;
    public static Runnable visibilityUpdater;

    int signalLevel;
    int batteryLevel;
    boolean charging;
    String defaultColorString;
    boolean tintEnabled;
    boolean darkenColor;
    String colorPrefKey;
    String colorKeyName;
    public static float alpha;


    /**
     * notifications and removedItems are public so other classes can reach them. removeItem and
     * clearItems keep them in step with items.
     */
    public List notifications = new ArrayList();
    public List shortcuts = new ArrayList();
    public List removedItems = new ArrayList();
    /**
     * items backs NotificationAdapter and extras backs ShortcutAdapter. bindItem and removeItem
     * use one position for both lists, so they must stay the same length.
     */
    List items = new ArrayList();
    List extras = new ArrayList();

    //Enables swipe left or right to dismiss in the RecyclerView
    ItemTouchHelper.Callback swipeCallback = new SwipeCallback(this, 0, 12);
    /**
     * animateBackground animates from currentColor to targetColor. loadColors overwrites both
     * values from preferences.
     */
    int targetColor = 0xFF007C95;
    int currentColor = 0xFF007C95;
    /**
     * True from the end of onCreate until the start of onDestroy.
     */
    public static boolean isRunning(){
        return running;
    }
    private static boolean running = false;
    /**
     * Handler() binds to the looper of the thread that first initializes this class. Every posted
     * updater runs there.
     */
    public static Handler uiHandler = new Handler();
    /**
     * A 24-hour format in the default locale, so 2:05 PM shows as "14:05".
     */
    public static SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("c, LLLL d");

    // Copies the current heads-up notification data into the items at position
    void bindItem(int position){
        // position must be valid in both items and extras. The casts need a NotificationItem and a
        // ShortcutItem there. The time is copied from the clock text already on screen, not taken
        // from the notification.
        NotificationItem item = (NotificationItem) items.get(position);
        item.title = HeadsUpService.title;
        item.text = HeadsUpService.text;
        item.icon = HeadsUpService.icon;
        item.contentIntent = HeadsUpService.contentIntent;
        item.packageName = HeadsUpService.packageName;
        item.time = contentPanel.clockText.getText().toString();
        ((ShortcutItem)extras.get(position)).icon = HeadsUpService.appIcon;
    }

    private void registerTimeTick() {
        // The clock is set at once because ACTION_TIME_TICK only arrives at the next minute
        // boundary. Without this call the clock would stay blank for up to a minute.
        contentPanel.setClockTime(clockFormat);
        timeTickReceiver = new TimeTickReceiver(this);
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    private void registerDateChange(){
        // The date is filled in now, since ACTION_DATE_CHANGED only fires when the date actually
        // changes.
        contentPanel.setDate(dateFormat);
        dateReceiver = new DateChangeReceiver(this);
        registerReceiver(dateReceiver,new IntentFilter(Intent.ACTION_DATE_CHANGED));
    }
    private void registerWifiReceivers() {
        // Two receivers feed the Wi-Fi icon: one for signal-strength changes and one for Wi-Fi
        // being turned on or off.
        wifiReceiver = new WifiRssiReceiver(this);
        wifiStateReceiver = new WifiStateReceiver(this);
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }
    int getWifiIconRes(){
        // Levels 4 down to 1 pick the matching bar icon. Any other value (0, negative or above 4)
        // falls through to the empty icon, so signalLevel 5 shows 0 bars.
        int res;
        if(this.signalLevel == 4){
            res = R.drawable.ic_signal_wifi_4_bar_white_18dp;
        } else if(this.signalLevel == 3) {
            res = R.drawable.ic_signal_wifi_3_bar_white_18dp;
        } else if(this.signalLevel == 2){
            res = R.drawable.ic_signal_wifi_2_bar_white_18dp;
        } else if(this.signalLevel == 1){
            res = R.drawable.ic_signal_wifi_1_bar_white_18dp;
        } else {
            res = R.drawable.ic_signal_wifi_0_bar_white_18dp;
        }
        return res;
    }
    private void registerBatteryReceiver() {
        batteryReceiver = new BatteryReceiver(this);
        // One receiver handles level changes as well as plug and unplug, so the charging icon set
        // can switch as soon as power changes.
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(batteryReceiver, batteryFilter);
    }
    int getBatteryIconRes(){
        int res;
        // Each bucket includes its lower bound. While discharging, 45 gives the 30 icon and 19
        // gives the alert icon. The charging set has no alert bucket, so 0–29 all give
        // charging_20. A negative level or one of 100 and above falls to the full icon in both
        // sets.
        int level = this.batteryLevel;
        if(!this.charging) {
            if (level >= 0 && level < 20) {
                res = R.drawable.ic_battery_alert_white_18dp;
            } else if (20 <= level && level < 30) {
                res = R.drawable.ic_battery_20_white_18dp;
            } else if (30 <= level && level < 50) {
                res = R.drawable.ic_battery_30_white_18dp;
            } else if (50 <= level && level < 60) {
                res = R.drawable.ic_battery_50_white_18dp;
            } else if (60 <= level && level < 80) {
                res = R.drawable.ic_battery_60_white_18dp;
            } else if (80 <= level && level < 90) {
                res = R.drawable.ic_battery_80_white_18dp;
            } else if (90 <= level && level < 100) {
                res = R.drawable.ic_battery_90_white_18dp;
            } else {
                res = R.drawable.ic_battery_full_white_18dp;
            }
        } else {
            if (level >= 0 && level < 30) {
                res = R.drawable.ic_battery_charging_20_white_18dp;
            } else if (30 <= level && level < 50) {
                res = R.drawable.ic_battery_charging_30_white_18dp;
            } else if (50 <= level && level < 60) {
                res = R.drawable.ic_battery_charging_50_white_18dp;
            } else if (60 <= level && level < 80) {
                res = R.drawable.ic_battery_charging_60_white_18dp;
            } else if (80 <= level && level < 90) {
                res = R.drawable.ic_battery_charging_80_white_18dp;
            } else if (90 <= level && level < 100) {
                res = R.drawable.ic_battery_charging_90_white_18dp;
            } else {
                res = R.drawable.ic_battery_charging_full_white_18dp;
            }
        }
        return res;
    }

    private void registerBluetoothReceiver() {
        bluetoothReceiver = new BluetoothReceiver(this);
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private void registerRingerReceiver() {
        AudioManager audio = (AudioManager)getSystemService(AUDIO_SERVICE);
        // The receiver is given the AudioManager so it does not have to look the service up again.
        ringerReceiver = new RingerReceiver(this,audio);
        registerReceiver(ringerReceiver,new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    private void registerAlarmReceiver(){
        alarmReceiver = new AlarmReceiver(this);
        registerReceiver(alarmReceiver,new IntentFilter("android.intent.action.ALARM_CHANGED"));
    }

    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetReceiver(this);
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private void registerAirplaneReceiver(){
        airplaneReceiver = new AirplaneModeReceiver(this);
        registerReceiver(airplaneReceiver,new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    private void registerActionReceiver(){
        // Only broadcasts with exactly these two action strings reach the receiver.
        actionReceiver = new ActionReceiver(this);
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.welvelia.mbs.action.ADD");
        actionFilter.addAction("com.welvelia.mbs.action.REMOVE");
        registerReceiver(actionReceiver,actionFilter);
    }

    void addNotificationPanel() {
        // Each call appends another view built from
        // NotificationListenerService.currentNotification. Earlier views in the container are not
        // removed.
        NotificationPanel panel = new NotificationPanel(this.getApplicationContext(), new PreferenceStore(this.getApplicationContext()));
        contentPanel.notificationContainer.addView(panel.createView(NotificationListenerService.currentNotification));
    }

    private void registerWindowReceiver() {
        // Starts the panel at the same color that targetColor and currentColor start with, so the
        // first animation begins from what is on screen.
        mainPanel.setBackgroundColor(0xFF007C95);
        windowReceiver = new WindowReceiver(this);
        registerReceiver(windowReceiver, new IntentFilter("com.welvelia.msb.WINDOW"));
    }
    void animateBackground() {
        // The darkened value is stored back into targetColor. Calling this again without
        // loadColors darkens it again: brightness 0.6 becomes 0.48, then 0.384.
        if(this.darkenColor){
            float[] hsv = new float[3];
            Color.colorToHSV(this.targetColor,hsv);
            hsv[2] *= 0.80f;
            this.targetColor = Color.HSVToColor(hsv);
        }

        // ObjectAnimator calls setBackgroundColor on mainPanel through the "backgroundColor"
        // property. ArgbEvaluator blends each channel over 355 ms.
        ObjectAnimator colorAnimation = ObjectAnimator.ofObject(this.mainPanel, "backgroundColor", new ArgbEvaluator(), this.currentColor,this.targetColor);
        colorAnimation.setDuration(355L);
        colorAnimation.start();
    }
    void loadColors(){
        // defaultColorString must already be set to a parseable color, or Color.parseColor throws
        // IllegalArgumentException.
        this.targetColor = Color.parseColor(defaultColorString);
        String parseString = colorPrefs.getString(colorPrefKey,"#000000");
        // A stored value longer than 7 characters, such as an 8-digit ARGB string like
        // "#FF007C95", is replaced with the default color. A shorter string still goes to
        // parseColor as it is.
        if(parseString.length() > 7){
            parseString = "#007C95";
        }
        this.currentColor = Color.parseColor(parseString);
    }
    public String getNetworkTypeLabel(){
        TelephonyManager tManager = this.telephonyManager;
        String text;
        // Maps the current data network type to a short label; HSPAP gives "H+" and LTE gives
        // "4G". Any type not listed, including unknown, gives an empty string.
        switch(tManager.getNetworkType()){
            case TelephonyManager.NETWORK_TYPE_LTE:
                text = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                text = "H+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                text = "H";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                text = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                text = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                text = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                text = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                text = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                text = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                text = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                text = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                text = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                text = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                text = "E";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                text = "G";
                break;
            default:
                text = "";
                break;
        }
        return text;
    }

    void removeItem(int position){
        try{
            // The order is: both backing lists, both adapters, then notifications. If a step
            // throws, the steps before it stay done.
            items.remove(position);
            extras.remove(position);
            notificationAdapter.notifyItemRemoved(position);
            shortcutAdapter.notifyItemRemoved(position);
            notifications.remove(position);
        } catch(IllegalArgumentException e){
            // An IllegalArgumentException drops the same position from removedItems. Any other
            // exception, such as an index out of range, is swallowed.
            removedItems.remove(position);
        } catch(Exception e){

        }
    }
    void clearItems(){
        // The size is read before clearing so the range notifications cover every row that was
        // removed. With 5 items, both adapters get notifyItemRangeRemoved(0, 5).
        int size = items.size();
        items.clear();
        extras.clear();
        notifications.clear();
        removedItems.clear();
        shortcutAdapter.notifyItemRangeRemoved(0, size);
        notificationAdapter.notifyItemRangeRemoved(0, size);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	 @Override public void onCreate() {
        super.onCreate();
        this.windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        this.resourceHelper = new ResourceHelper(this.getResources());
        this.colorPrefs = this.getSharedPreferences("colorPrefs",Context.MODE_PRIVATE);
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The panels are built only when the static references are empty. The "panel_style"
        // preference defaults to "1", which selects the vertical layout; any other value gives the
        // horizontal one.
        if(mainPanel == null){
            mainPanel = new PanelWindow(this);
        }
        if(contentPanel == null){
            if(defaultPrefs.getString("panel_style","1").equals("1")) {
                contentPanel = new VerticalPanel(this);
            } else {
                contentPanel = new HorizontalPanel(this);
            }
        }
        // The main panel window is laid out over the whole screen and is pinned to the top.
        panelLayoutParams = new LayoutParams(LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);
        panelLayoutParams.gravity = Gravity.TOP;
        // The toast window is a non-focusable overlay at the top whose height equals the status
        // bar height. onStartCommand may raise its window type.
        toastLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
        toastLayoutParams.windowAnimations = android.R.style.Animation_Toast;
        toastLayoutParams.gravity = Gravity.TOP;
        toastLayoutParams.height = this.resourceHelper.getStatusBarHeight();
        this.activityManager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        this.wifiManager = ((WifiManager) getSystemService(WIFI_SERVICE));
        // The list references are read from the panels only after both exist, so they point at the
        // views that will be shown.
        this.notificationList = contentPanel.notificationList;
        this.shortcutList = mainPanel.shortcutList;
        this.phoneListener = new SignalStateListener();
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // running turns true only after every field above is set.
        running = true;
	}
   @Override
   public void onDestroy() {
        // running is cleared first, so isRunning reports false while teardown is in progress.
        running = false;
        unregisterReceiver(this.timeTickReceiver);
        unregisterReceiver(this.dateReceiver);
        unregisterReceiver(this.batteryReceiver);
        unregisterReceiver(this.wifiReceiver);
        unregisterReceiver(this.wifiStateReceiver);
        unregisterReceiver(this.bluetoothReceiver);
        unregisterReceiver(this.ringerReceiver);
        unregisterReceiver(this.alarmReceiver);
        unregisterReceiver(this.headsetReceiver);
        unregisterReceiver(this.airplaneReceiver);
        unregisterReceiver(this.actionReceiver);
        unregisterReceiver(this.windowReceiver);
        // LISTEN_NONE stops the signal and data-state callbacks that onStartCommand registered.
        this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
        try{
            // Any exception from removing the panels is ignored. This lets the statics below still
            // be cleared.
            this.windowManager.removeView(mainPanel);
            this.windowManager.removeView(contentPanel);
        } catch(Exception e){

        }
        // Clearing the statics makes the next onCreate build new panels instead of reusing ones
        // already taken off the window manager.
        this.mainPanel = null;
        this.contentPanel = null;
   }
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       // Each start command wraps the current default handler, so repeated starts nest
       // CrashHandlers around each other.
       final Thread.UncaughtExceptionHandler cHandler = Thread.getDefaultUncaughtExceptionHandler();
       Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this,cHandler));
       LinearLayoutManager layoutManager = new LinearLayoutManager(this);
       this.notificationList.setHasFixedSize(true);
       this.notificationList.setLayoutManager(layoutManager);
       // The adapters are rebuilt on every start command but keep the same items and extras lists,
       // so the existing rows remain.
       this.notificationAdapter = new NotificationAdapter(items);
       this.notificationList.setAdapter(this.notificationAdapter);
       ItemClickHelper.addTo(this.notificationList).setOnItemClickListener(new ItemClickListener(this));
       // View.setOnScrollChangeListener exists only from API 23, so older devices use the
       // RecyclerView scroll listener.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           this.notificationList.setOnScrollChangeListener(new ScrollChangeListener(this,layoutManager));
       } else {
           this.notificationList.setOnScrollListener(new ScrollListener(this,layoutManager));
       }
       // Attaches swipe handling to the notification list. swipeCallback is created once per
       // service instance.
       new ItemTouchHelper(this.swipeCallback).attachToRecyclerView(this.notificationList);
       TouchListener touchListener = new TouchListener(this);
       this.shortcutList.setHasFixedSize(true);
       // The shortcut list scrolls horizontally, not reversed.
       this.shortcutList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
       this.shortcutAdapter = new ShortcutAdapter(extras);
       this.shortcutList.setAdapter(this.shortcutAdapter);
       contentPanel.panelButton.setOnClickListener(new PanelClickListener(this));
       // Receivers are registered on the first start command only, so onDestroy unregisters
       // every one of them.
       if (this.timeTickReceiver == null) {
           registerTimeTick();
           registerDateChange();
           registerBatteryReceiver();
           registerWifiReceivers();
           registerBluetoothReceiver();
           registerRingerReceiver();
           registerAlarmReceiver();
           registerHeadsetReceiver();
           registerAirplaneReceiver();
           registerActionReceiver();
           registerWindowReceiver();
       }
       // Asks only for data-connection state and signal-strength callbacks. The same listener
       // object is registered again on each start.
       this.telephonyManager.listen(this.phoneListener,PhoneStateListener.LISTEN_DATA_CONNECTION_STATE|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

       // The Runnables are rebuilt on each start and stored in static fields so other classes can
       // post them. Only clock, date, Wi-Fi, color and color-load are posted here.
       clockUpdater = new ClockRunnable(this);
       dateUpdater = new DateRunnable(this);
       wifiUpdater = new WifiRunnable(this);
       batteryUpdater = new BatteryRunnable(this);
       itemsUpdater = new ItemsRunnable(this);
       colorUpdater = new ColorRunnable(this);
       windowUpdater = new WindowRunnable(this);
       colorLoader = new ColorLoadRunnable(this);
       signalUpdater = new SignalRunnable(this);
       visibilityUpdater = new VisibilityRunnable(this);

       this.uiHandler.post(clockUpdater);
       this.uiHandler.post(dateUpdater);
       this.uiHandler.post(wifiUpdater);
       this.uiHandler.post(colorUpdater);
       this.uiHandler.post(colorLoader);
       // Only when the "panel" preference is on does the toast window get the higher window type
       // and the shortcut list its touch listener.
       if(defaultPrefs.getBoolean("panel", false)){
           toastLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
           this.shortcutList.setOnTouchListener(touchListener);
       }
       // The panel is shown only after the lists, receivers and updaters are in place.
       mainPanel.show();
       startForegroundNotification();
       // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
       // does not read the intent, so a null intent on restart does no harm.
       return START_STICKY;
   }
   public void startForegroundNotification(){
       // Creates an explicit intent for the MainActivity
       Intent resultIntent = new Intent(this, MainActivity.class);

       // FLAG_CANCEL_CURRENT cancels any matching PendingIntent before a new one is made, so the
       // notification always opens a fresh MainActivity intent.
       PendingIntent resultPendingIntent =
               PendingIntent.getActivity(
                       this,
                       0,
                       resultIntent,
                       PendingIntent.FLAG_CANCEL_CURRENT
               );
       bl builder =
               new bl(this)
                       .a(R.drawable.ic_launcher)
                       .a(getString(R.string.notification_title))
                       .b(getString(R.string.notification_text))
                       .a(true);
       builder.a(resultPendingIntent);
       // startForeground needs a nonzero id. Reusing 69 on every start replaces the same
       // notification rather than adding another.
       startForeground(69, builder.a());
   }
}
