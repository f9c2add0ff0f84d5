package com.welvelia.msb.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.welvelia.msb.Grants;
import com.welvelia.msb.R;
import com.zipoapps.premiumhelper.PremiumHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import app.ui2.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    @Before
    public void start() {
        PremiumHelper.setPremiumForTest(false);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> updates() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "MaterialAccessibilityService4.UPDATE".equals(i.getAction()))
                .map(i -> i.getStringExtra("update_this")).collect(Collectors.toList());
    }

    private ColorPickerDialog openColourDialog() {
        fragment.findPreference("key_default_color").performClick();
        return (ColorPickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void setBars(ColorPickerDialog dialog, int red, int green, int blue) {
        ((SeekBar) dialog.findViewById(R.id.red_bar)).setProgress(red);
        ((SeekBar) dialog.findViewById(R.id.green_bar)).setProgress(green);
        ((SeekBar) dialog.findViewById(R.id.blue_bar)).setProgress(blue);
    }

    private static int preview(ColorPickerDialog dialog) {
        return ((ColorDrawable) dialog.findViewById(R.id.preview).getBackground()).getColor();
    }

    @Test
    public void defaultColourIsSavedAndSentToTheService() {
        ColorPickerDialog dialog = openColourDialog();
        setBars(dialog, 255, 128, 0);
        dialog.findViewById(R.id.buttonSelect).performClick();
        assertEquals(0xFFFF8000, app.getSharedPreferences("colorPrefs", Context.MODE_PRIVATE).getInt("default_color", 0));
        assertTrue(updates().contains("key_update_default_color"));
        assertEquals(app.getString(R.string.default_color_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colourDialogKeepsBarsHexAndPreviewTogether() {
        ColorPickerDialog dialog = openColourDialog();
        EditText hex = dialog.findViewById(R.id.hex_edit);
        setBars(dialog, 255, 128, 0);
        assertEquals("FF8000", hex.getText().toString());
        assertEquals(0xFFFF8000, preview(dialog));

        hex.setText("20A0CC");
        assertEquals(0x20, ((SeekBar) dialog.findViewById(R.id.red_bar)).getProgress());
        assertEquals(0xA0, ((SeekBar) dialog.findViewById(R.id.green_bar)).getProgress());
        assertEquals(0xCC, ((SeekBar) dialog.findViewById(R.id.blue_bar)).getProgress());
        assertEquals(0xFF20A0CC, preview(dialog));
        assertEquals(0xFF20A0CC, dialog.getColor());

        hex.setText("GGGGGG");
        assertEquals(app.getString(R.string.wrong_format), hex.getError().toString());
        assertEquals(0xFF20A0CC, dialog.getColor());

        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
    }

    private void pickClockPosition(int index) {
        ListPreference position = fragment.findPreference("clock_position");
        position.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(index), index, index);
        idle();
    }

    @Test
    public void rightClockIsRefusedBesideACentreNotch() {
        pickClockPosition(2);
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(app).getString("clock_position", null));

        pickClockPosition(0);
        // A notch in the middle third of the screen's top
        View root = activity.findViewById(android.R.id.content).getRootView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        Rect notch = new Rect(width / 2 - 20, 0, width / 2 + 20, 40);
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 40, 0, 0), null, notch, null, null)).build();
        ReflectionHelpers.setField(root.getViewRootImpl(), "mLastWindowInsets", insets);
        pickClockPosition(2);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("clock_position", null));
        assertEquals(app.getString(R.string.clock_position_refused), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changesReachTheServiceOnlyWhileItIsEnabled() {
        SwitchPreferenceCompat batteryPercent = fragment.findPreference("showBatteryPercent");
        batteryPercent.performClick();
        assertTrue(updates().isEmpty());

        Grants.accessibility();
        batteryPercent.performClick();
        ((SwitchPreferenceCompat) fragment.findPreference("easyMode")).performClick();
        pickClockPosition(1);
        assertEquals(List.of("batteryPercent", "easyMode", "clock_position"), updates());
    }

    @Test
    public void backAndUpShowTheInterstitialThenClose() {
        activity.onSupportNavigateUp();
        assertTrue(ShadowLog.getLogsForTag("PremiumUi").stream().anyMatch(l -> l.msg.equals("showInterstitial")));
        assertTrue(activity.isFinishing());
    }
}
