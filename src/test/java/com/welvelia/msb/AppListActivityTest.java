package com.welvelia.msb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import app.apps.AppListAdapter;
import app.ui2.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    private final SharedPreferences colorPrefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);

    private View firstRow() {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.app_list);
        assertEquals(1, list.getAdapter().getItemCount());
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static int headerColour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.header_view).getBackground()).getColor();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsLaunchableAppsInTheirColours() {
        colorPrefs.edit().putInt("com.welvelia.msb", 0xFF336699).commit();
        View row = firstRow();
        assertEquals("Material Status Bar", ((TextView) row.findViewById(R.id.label)).getText().toString());
        assertEquals(0xFF336699, headerColour(row));

        // The header opens and closes the details
        View details = row.findViewById(R.id.details_view);
        row.findViewById(R.id.header_view).performClick();
        idle();
        assertEquals(View.VISIBLE, details.getVisibility());
        row.findViewById(R.id.header_view).performClick();
        idle();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void appWithoutItsOwnColourShowsTheDefault() {
        colorPrefs.edit().putInt("default_color", 0xFF445566).commit();
        assertEquals(0xFF445566, headerColour(firstRow()));
    }

    @Test
    public void colourIsSavedOrResetFromTheDialog() {
        View row = firstRow();
        row.findViewById(R.id.custom_color_button).performClick();
        ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.red_bar)).setProgress(0x12);
        dialog.findViewById(R.id.save_color_button).performClick();
        assertEquals(0xFF120000, colorPrefs.getInt("com.welvelia.msb", 0));
        assertEquals(0xFF120000, headerColour(row));
        assertFalse(dialog.isShowing());

        row.findViewById(R.id.custom_color_button).performClick();
        dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.reset_color_button).performClick();
        assertFalse(colorPrefs.contains("com.welvelia.msb"));
        assertEquals(0xFF222222, headerColour(row));
    }

    @Test
    public void blacklistSwitchAddsAndRemovesTheApp() {
        colorPrefs.edit().putStringSet("blacklist", new HashSet<>(Collections.singleton("com.example.game"))).commit();
        CompoundButton blacklist = firstRow().findViewById(R.id.blacklist_switch);
        assertFalse(blacklist.isChecked());
        blacklist.setChecked(true);
        assertEquals(new HashSet<>(java.util.Arrays.asList("com.example.game", "com.welvelia.msb")),
                colorPrefs.getStringSet("blacklist", null));
        blacklist.setChecked(false);
        assertTrue(colorPrefs.getStringSet("blacklist", null).equals(Collections.singleton("com.example.game")));
    }

    private static ResolveInfo launcher(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void recycledRowLeavesTheAppItShowedBeforeAlone() {
        colorPrefs.edit().putStringSet("blacklist", new HashSet<>(Collections.singleton("com.example.game"))).commit();
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.app_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        ((AppListAdapter) adapter).setApps(java.util.Arrays.asList(launcher("com.example.mail"), launcher("com.example.game")));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        // The row that showed the mail app is bound again to the blacklisted game
        adapter.bindViewHolder(holder, 1);
        assertTrue(((CompoundButton) holder.itemView.findViewById(R.id.blacklist_switch)).isChecked());
        assertEquals(Collections.singleton("com.example.game"), colorPrefs.getStringSet("blacklist", null));
    }
}
