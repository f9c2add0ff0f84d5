package com.welvelia.msb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.welvelia.msb.services.MaterialAccessibilityService4;
import com.welvelia.msb.widgets.SettingsActivity;
import com.zipoapps.premiumhelper.PremiumHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void reset() {
        ReflectionHelpers.setStaticField(MaterialAccessibilityService4.class, "connected", false);
        PremiumHelper.setPremiumForTest(false);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static List<String> calls(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private List<String> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean rowChecked(int position) {
        return ((CompoundButton) row(position).findViewById(R.id.toggle_switch_button)).isChecked();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private int checklistVisibility() {
        return activity.findViewById(R.id.main_layout).getVisibility();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void checklistRowsShowWhatIsGranted() {
        Grants.phoneState();
        Grants.overlay();
        start();
        assertTrue(rowChecked(0));
        assertTrue(rowChecked(1));
        assertFalse(rowChecked(2));
        assertFalse(rowChecked(3));
        assertEquals(activity.getString(R.string.notification_access),
                ((TextView) row(2).findViewById(R.id.switch_text)).getText().toString());
    }

    @Test
    public void phoneRowAsksAndLeadsToSettingsOncePermanentlyDenied() {
        start();
        row(0).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);

        // Refused for good: the dialog to the app's settings
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        shadowOf(activity).clearNextStartedActivities();
        clickPositive(dialog);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.welvelia.msb", settings.getDataString());
    }

    @Test
    public void phoneRowExplainsFirstWhenTheSystemSaysSo() {
        start();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        row(0).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = latestAlert();
        assertTrue(rationale.isShowing());
        clickPositive(rationale);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void overlayAndNotificationRowsOpenTheirSystemScreens() {
        start();
        row(1).performClick();
        Intent overlay = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.welvelia.msb", overlay.getDataString());

        row(2).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted().getAction());

        // Where that screen is missing, a toast says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(2).performClick();
        assertEquals(activity.getString(R.string.settings_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessibilityRowAsksForTheOverlayFirst() {
        start();
        row(3).performClick();
        clickPositive(latestAlert());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());

        Grants.overlay();
        row(3).performClick();
        clickPositive(latestAlert());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void waveWithoutPermissionsFadesTheChecklistIn() {
        Grants.all();
        start();
        assertEquals(View.GONE, checklistVisibility());

        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", "");
        activity.findViewById(R.id.wave_touch_target).performClick();
        idle();
        assertEquals(View.VISIBLE, checklistVisibility());
        assertFalse(rowChecked(2));
    }

    @Test
    public void waveTurnsTheServiceOnAndOff() {
        Grants.all();
        start();
        // Everything granted at start: the checklist fades out and the service is turned on
        assertEquals(View.GONE, checklistVisibility());
        assertTrue(broadcasts().contains("MaterialAccessibilityService4.TURN_ON"));
        assertTrue(calls("PremiumUi").contains("requestPermission"));
        assertEquals(activity.getString(R.string.running), status());

        ReflectionHelpers.setStaticField(MaterialAccessibilityService4.class, "connected", true);
        activity.findViewById(R.id.wave_touch_target).performClick();
        idle();
        assertEquals("MaterialAccessibilityService4.TURN_OFF", broadcasts().get(broadcasts().size() - 1));
        assertEquals(activity.getString(R.string.stopped), status());

        ReflectionHelpers.setStaticField(MaterialAccessibilityService4.class, "connected", false);
        activity.findViewById(R.id.wave_touch_target).performClick();
        idle();
        assertEquals("MaterialAccessibilityService4.TURN_ON", broadcasts().get(broadcasts().size() - 1));
        assertTrue(calls("PremiumUi").contains("showPaywall"));
        assertEquals(activity.getString(R.string.running), status());
    }

    @Test
    public void resumeWithEverythingGrantedHidesTheChecklist() {
        start();
        assertEquals(View.VISIBLE, checklistVisibility());
        Grants.all();
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, checklistVisibility());
        assertTrue(broadcasts().contains("MaterialAccessibilityService4.TURN_ON"));
    }

    private BottomSheetDialog openSheet() {
        activity.findViewById(R.id.options).performClick();
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void optionsSheetReachesTheSdk() {
        start();
        int[] closing = {R.id.about, R.id.homeScreenPromo, R.id.rate, R.id.feedback, R.id.cancel};
        String[] reached = {"showFragmentDialog", "showPromo Home screen", "showBanner", "showRewardAd", null};
        for (int i = 0; i < closing.length; i++) {
            BottomSheetDialog sheet = openSheet();
            sheet.findViewById(closing[i]).performClick();
            assertFalse(sheet.isShowing());
            if (reached[i] != null) {
                assertTrue(reached[i], calls("PremiumUi").contains(reached[i]));
            }
        }
        BottomSheetDialog sheet = openSheet();
        TextView help = sheet.findViewById(R.id.help);
        assertEquals(activity.getString(R.string.help_translate_title), help.getText().toString());
        help.performClick();
        assertTrue(calls("PremiumUi").contains("showRatingDialog"));
        assertEquals(View.GONE, sheet.findViewById(R.id.donate).getVisibility());
    }

    @Test
    public void optionsSheetForAPremiumUser() {
        PremiumHelper.setPremiumForTest(true);
        start();
        BottomSheetDialog sheet = openSheet();
        assertEquals(activity.getString(R.string.give_feedback), ((TextView) sheet.findViewById(R.id.help)).getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.homeScreenPromo).getVisibility());
        View donate = sheet.findViewById(R.id.donate);
        assertEquals(View.VISIBLE, donate.getVisibility());
        donate.performClick();
        assertTrue(calls("PremiumHelper").contains("offer"));
    }

    @Test
    public void settingsAndAppListOpenAfterTheInterstitial() {
        start();
        activity.findViewById(R.id.settings_layout).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.app_list_layout).performClick();
        assertEquals(AppListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, calls("PremiumUi").stream().filter("showInterstitial"::equals).count());
    }

    @Test
    public void premiumUserSeesNoInterstitial() {
        PremiumHelper.setPremiumForTest(true);
        start();
        activity.findViewById(R.id.settings_layout).performClick();
        assertNotNull(nextStarted());
        assertFalse(calls("PremiumUi").contains("showInterstitial"));
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    @Test
    public void backClosesTheChecklistOrItsDialog() {
        start();
        row(3).performClick();
        Dialog dialog = latestAlert();
        back();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, checklistVisibility());
        back();
        assertEquals(View.GONE, checklistVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheSheetThenTheScreen() {
        Grants.all();
        start();
        BottomSheetDialog sheet = openSheet();
        back();
        assertFalse(sheet.isShowing());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(calls("PremiumUi").contains("isRatingShown"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartTurnsSavedColourStringsIntoInts() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences colorPrefs = app.getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);
        colorPrefs.edit().putString("com.example.app", "#FF0000").commit();
        start();
        assertEquals(0xFFFF0000, colorPrefs.getInt("com.example.app", 0));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstBoot3", true));

        // Only once
        colorPrefs.edit().putString("com.example.other", "#00FF00").commit();
        start();
        assertEquals("#00FF00", colorPrefs.getString("com.example.other", null));
    }
}
