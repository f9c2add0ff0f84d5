package com.welvelia.msb;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import app.ui.ColorUtils;
import app.ui.DisplayUtils;
import app.ui.MobileNetworkCheck;
import app.ui.PremiumHelperWrapper;
import com.welvelia.msb.services.MaterialAccessibilityService4;
import com.welvelia.msb.widgets.SettingsActivity;
import com.welvelia.msb.widgets.WaveView;
import com.zipoapps.permissions.PermissionRequester;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.apps.OptionAdapter;
import app.apps.OptionItem;

public class MainActivity extends AppCompatActivity {
    public static Handler sharedHandler;
    Toolbar toolbar;
    SharedPreferences defaultPreferences;
    PackageManager packageManager;
    private AlertDialog alertDialog = null;
    private BottomSheetDialog bottomSheet;
    private ObjectAnimator waveShiftAnimator;
    private ObjectAnimator waterLevelUpAnimator;
    private ObjectAnimator waterLevelDownAnimator;
    public RelativeLayout rootLayout;
    private SharedPreferences colorPrefs;
    private PermissionRequester permissionRequester = new PermissionRequester(this, Manifest.permission.READ_PHONE_STATE)
            .r((requester) -> {
                showPermissionRationale(requester);
            })
            .t((requester, b) -> {
                onPermissionPermanentlyDenied(requester, b);
            });

    private static void showPermissionRationale(PermissionRequester requester) {
        requester.n(R.string._permission_required, R.string.permission_rationale, android.R.string.ok);
    }

    private static void onPermissionPermanentlyDenied(PermissionRequester requester, Boolean justDenied) {
        if (justDenied) {
            requester.m(R.string._permission_required, R.string.permission_rationale, R.string.cancel, R.string.ok);
        }
    }

    private RecyclerView recyclerView;
    private TextView statusText;
    private ConstraintLayout mainLayout;
    private ConstraintLayout settingsLayout;
    private ConstraintLayout appListLayout;
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (mainLayout.getVisibility() == View.VISIBLE) {
                if (alertDialog == null || !alertDialog.isShowing()) {
                    fadeOutMainLayout();
                } else {
                    alertDialog.dismiss();
                }
            } else {
                if (bottomSheet == null || !bottomSheet.isShowing()) {
                    if (PremiumHelperWrapper.isRatingShown(MainActivity.this)) {
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                } else {
                    bottomSheet.dismiss();
                }

            }
        }
    };

    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return MaterialAccessibilityService4.isServiceEnabled(this) && isNotificationListenerEnabled() && Settings.canDrawOverlays(this)
                    && MobileNetworkCheck.hasPhoneStatePermission(this);
        } else {
            return MaterialAccessibilityService4.isServiceEnabled(this) && isNotificationListenerEnabled() && MobileNetworkCheck.hasPhoneStatePermission(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getOnBackPressedDispatcher().addCallback(backCallback);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        recyclerView = findViewById(R.id.recycler_view);

        mainLayout = findViewById(R.id.main_layout);
        settingsLayout = findViewById(R.id.settings_layout);
        appListLayout = findViewById(R.id.app_list_layout);

        settingsLayout.setOnClickListener(this::openSettings);
        findViewById(R.id.options).setOnClickListener(this::showOptionsMenu);
        appListLayout.setOnClickListener(this::openAppList);
        try {
            Method forName = Class.class.getDeclaredMethod("forName", String.class);
            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);

            Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
            Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
            Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
            Object vmRuntime = getRuntime.invoke(null);
            setHiddenApiExemptions.invoke(vmRuntime, new Object[]{new String[]{"L"}});
        } catch (Exception e) {
            e.printStackTrace();
        }

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        packageManager = getPackageManager();

        colorPrefs = getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);
        if (defaultPreferences.getBoolean("firstBoot3", true)) {
            Map<String, ?> values = colorPrefs.getAll();
            SharedPreferences.Editor e = colorPrefs.edit();
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    String parsedColor = (String) value;
                    String key = entry.getKey();
                    e.remove(key);
                    e.putInt(key, Color.parseColor(parsedColor));
                }
            }
            e.apply();
            defaultPreferences.edit().putBoolean("firstBoot3", false).apply();
        }

        sharedHandler = new Handler();
        try {
            colorPrefs.edit().putInt(getPackageName(), getResources().getColor(R.color.colorAccent)).apply();
            rootLayout = findViewById(R.id.root);
        } catch (Exception ignored) {
        }
        statusText = findViewById(R.id.status);
        WaveView waveView = findViewById(R.id.wave_view);
        FrameLayout target = findViewById(R.id.wave_touch_target);

        int fillColor = getResources().getColor(R.color.colorAccent);
        int borderWidth = DisplayUtils.dpToPx(MainActivity.this, 4.0f);

        // --- Initialize WaveView ---
        waveView.setShapeType(WaveView.ShapeType.CIRCLE);
        waveView.setWaveColor(ColorUtils.lightenColor(fillColor, 0.5f), 0xCCEFEFEF);
        waveView.setBorder(borderWidth, 0x6626A0CC);
        waveView.setWaterLevelRatio(0.15f);
        waveView.setShowWave(true);

// --- Animators ---
        waveShiftAnimator = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnimator.setDuration(800);
        waveShiftAnimator.setInterpolator(new LinearInterpolator());

        waterLevelUpAnimator = ObjectAnimator.ofFloat(waveView, "waterLevelRatio", 0.15f, 1f);
        waterLevelUpAnimator.setDuration(400);
        waterLevelUpAnimator.setInterpolator(new LinearInterpolator());

        waterLevelDownAnimator = ObjectAnimator.ofFloat(waveView, "waterLevelRatio", 1f, 0.15f);
        waterLevelDownAnimator.setDuration(400);
        waterLevelDownAnimator.setInterpolator(new DecelerateInterpolator());
        target.setOnClickListener(this::onServiceToggle);

        boolean allPermissions = hasAllPermissions();
        boolean serviceEnabled = MaterialAccessibilityService4.isServiceEnabled(this);
        if (allPermissions) {
            if (serviceEnabled && MaterialAccessibilityService4.isConnected()) {
                animateWaveUp(null);
            } else {
                animateWaveDown(null);
            }
        } else {
            populateOptions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mainLayout.getVisibility() == View.VISIBLE && hasAllPermissions()) {
            fadeOutMainLayout();
            animateWaveUp(this::turnOnServiceDelayed);
        } else if (mainLayout.getVisibility() == View.VISIBLE) {
            populateOptions();
        }
    }

    private void openAppList(View view) {
        PremiumHelperWrapper.showInterstitialIfNeeded(this);
        startActivity(new Intent(this, AppListActivity.class));
    }

    private void openSettings(View view) {
        PremiumHelperWrapper.showInterstitialIfNeeded(this);
        startActivity(new Intent(this, SettingsActivity.class));
    }

    // region On Click
    private void onServiceToggle(View view) {
        if (!hasAllPermissions()) {
            populateOptions();
            fadeInMainLayout();
        } else if (MaterialAccessibilityService4.isConnected()) {
            animateWaveDown(this::turnOffService);
        } else {
            animateWaveUp(this::turnOnService);
        }
    }

    private void onHelpClick(View view) {
        PremiumHelperWrapper.showRatingDialog(this);
    }

    private void turnOnService() {
        sendBroadcast(new Intent("MaterialAccessibilityService4.TURN_ON"));
        PremiumHelperWrapper.showPaywall(this);
    }

    private void turnOffService() {
        sendBroadcast(new Intent("MaterialAccessibilityService4.TURN_OFF"));
    }

    private void onFeedbackClick(View view) {
        dismissBottomSheet();
        PremiumHelperWrapper.showRewardAd(MainActivity.this);
    }

    private void onRateClick(View view) {
        dismissBottomSheet();
        PremiumHelperWrapper.showBanner(MainActivity.this);
    }

    private void onDonateClick(View view) {
        PremiumHelperWrapper.showOffer(this);
    }

    private void onHomeScreenClick(View view) {
        dismissBottomSheet();
        PremiumHelperWrapper.showPromo(MainActivity.this, "Home screen");
    }

    private void showFragmentDialog(View view) {
        dismissBottomSheet();
        PremiumHelperWrapper.showFragmentDialog(getSupportFragmentManager());
    }

    private void onCancelClick(View view) {
        dismissBottomSheet();
    }

    private void onRequestPhonePermission(View view) {
        permissionRequester.k();
    }

    private void requestOverlayPermission(View view) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        PremiumHelperWrapper.loadAds();
        PremiumHelperWrapper.loadAds();
        startActivityForResult(intent, 6969);
    }

    private void requestNotificationAccess(View view) {
        PremiumHelperWrapper.loadAds();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            } else {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.settings_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void onAccessibilityDialogConfirm(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        openAccessibilitySettings();
    }

    private static void onDialogDismiss(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    // endregion
    private void showAccessibilityDialog(View view) {
        alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).setTitle(getString(R.string.accessibility_dialog_title))
                .setMessage(getString(R.string.accessibility_dialog_msg))
                .setPositiveButton(getString(R.string.accessibility_dialog_ok), (dialog, which) -> {
                    onAccessibilityDialogConfirm(dialog, which);
                }).setNegativeButton(getString(R.string.no_thanks), (dialog, which) -> {
                    onDialogDismiss(dialog, which);
                }).show();
    }

    private void openAccessibilitySettings() {
        Intent intent;
        PremiumHelperWrapper.loadAds();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 6969);
                return;
            }
            intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        } else {
            intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        }
        startActivity(intent);
    }

    private void showOptionsMenu(View view) {
        bottomSheet = new BottomSheetDialog(this, R.style.ThemeBottomSheetDialog);
        bottomSheet.setContentView(R.layout.dialog_help);
        TextView help = bottomSheet.findViewById(R.id.help);
        help.setText(PremiumHelperWrapper.isReady() ? R.string.give_feedback : R.string.help_translate_title);
        help.setOnClickListener(this::onHelpClick);
        bottomSheet.findViewById(R.id.about).setOnClickListener(this::showFragmentDialog);
        TextView homeScreenPromo = bottomSheet.findViewById(R.id.homeScreenPromo);
        homeScreenPromo.setVisibility(PremiumHelperWrapper.isReady()
                ? View.GONE : View.VISIBLE);
        homeScreenPromo.setOnClickListener(this::onHomeScreenClick);
        bottomSheet.findViewById(R.id.rate).setOnClickListener(this::onRateClick);
        bottomSheet.findViewById(R.id.feedback).setOnClickListener(this::onFeedbackClick);
        bottomSheet.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
        TextView donate = bottomSheet.findViewById(R.id.donate);
        donate.setOnClickListener(this::onDonateClick);
        donate.setVisibility(!PremiumHelperWrapper.isPremiumUser()
                ? View.GONE : View.VISIBLE);
        bottomSheet.show();
    }

    private void populateOptions() {
        List<OptionItem> optionItems = new ArrayList<>();
        OptionAdapter optionAdapter = new OptionAdapter(optionItems);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(optionAdapter);

        OptionItem phonePermissionOption = new OptionItem();
        phonePermissionOption.title = getString(R.string.phone_state_access);
        phonePermissionOption.enabled = MobileNetworkCheck.hasPhoneStatePermission(this);
        phonePermissionOption.onClickListener = this::onRequestPhonePermission;
        optionItems.add(phonePermissionOption);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            OptionItem overlayOption = new OptionItem();
            overlayOption.title = getString(R.string.title_overlay);
            overlayOption.enabled = Settings.canDrawOverlays(this);
            overlayOption.onClickListener = this::requestOverlayPermission;
            optionItems.add(overlayOption);
        }

        OptionItem notificationOption = new OptionItem();
        notificationOption.title = getString(R.string.notification_access);
        notificationOption.enabled = isNotificationListenerEnabled();
        notificationOption.onClickListener = this::requestNotificationAccess;
        optionItems.add(notificationOption);

        OptionItem accessibilityOption = new OptionItem();
        accessibilityOption.title = getString(R.string.title_accessibility);
        accessibilityOption.enabled = MaterialAccessibilityService4.isServiceEnabled(this);
        accessibilityOption.onClickListener = this::showAccessibilityDialog;
        optionItems.add(accessibilityOption);

        optionAdapter.notifyDataSetChanged();
    }

    private void showMainLayout() {
        mainLayout.setVisibility(View.VISIBLE);
    }

    private void fadeOutMainLayout() {
        if (mainLayout.getVisibility() == View.VISIBLE) {
            mainLayout.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction(this::hideMainLayout)
                    .start();
        }
    }

    private void hideMainLayout() {
        mainLayout.setVisibility(View.GONE);
    }

    private void fadeInMainLayout() {
        if (mainLayout.getVisibility() == View.GONE) {
            mainLayout.setAlpha(0f);
            mainLayout.setVisibility(View.VISIBLE);
            mainLayout.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .withEndAction(this::showMainLayout)
                    .start();
        }
    }

    private void dismissBottomSheet() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet = null;
        }
    }

    private void turnOnServiceDelayed() {
        sendBroadcast(new Intent("MaterialAccessibilityService4.TURN_ON"));

        PremiumHelperWrapper.requestPermission(this, 300);
    }

    private void animateWaveUp(Runnable onAnimationEnd) {
        waveShiftAnimator.start();
        waterLevelUpAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // One-shot listener, so earlier callbacks don't run again on the next toggle
                waterLevelUpAnimator.removeListener(this);
                waveShiftAnimator.cancel();
                waveShiftAnimator.end();
                statusText.setText(getString(R.string.running));
                if (onAnimationEnd != null) {
                    new Handler().post(onAnimationEnd);
                }
            }
        });
        waterLevelUpAnimator.start();
    }

    private void animateWaveDown(Runnable onAnimationEnd) {
        waveShiftAnimator.start();
        waterLevelDownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                // One-shot listener, so earlier callbacks don't run again on the next toggle
                waterLevelDownAnimator.removeListener(this);
                waveShiftAnimator.cancel();
                waveShiftAnimator.end();
                statusText.setText(getString(R.string.stopped));
                if (onAnimationEnd != null) {
                    new Handler().post(onAnimationEnd);
                }
            }
        });
        waterLevelDownAnimator.start();
    }

    private void toggleNotificationListenerComponent() {
        ComponentName componentName = new ComponentName(this, NotificationListenerService.class);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    boolean isNotificationListenerEnabled() {
        boolean runningAndBound = false;
        ComponentName componentName = new ComponentName(this, NotificationListenerService.class);
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        boolean enabled = flat != null && flat.contains(componentName.flattenToString());
        if (enabled) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServiceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
            if (runningServiceInfoList != null) {
                for (ActivityManager.RunningServiceInfo service : runningServiceInfoList) {
                    if (service.service.equals(componentName)) {
                        if (service.pid == android.os.Process.myPid() && service.clientCount > 0 && !TextUtils.isEmpty(service.clientPackage)) {
                            runningAndBound = true;
                        }
                    }
                }
                if (runningAndBound) {
                    return true;
                }
            }
            // Enabled but not bound: toggle the component so the system rebinds it
            toggleNotificationListenerComponent();
        }
        return enabled;
    }
}
