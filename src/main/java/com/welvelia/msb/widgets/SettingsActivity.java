/*
 * Hosts the app's preference screen and relays setting changes to the accessibility service by
 * broadcasting a "MaterialAccessibilityService4.UPDATE" intent whose "update_this" extra names
 * what changed. The embedded fragment loads the preferences, listens for changes only while
 * resumed, stores a default colour picked from a dialog, and can refuse one clock position on
 * devices with a centred notch. Back and Up both pass through one callback that may show an
 * interstitial before leaving.
 */
package com.welvelia.msb.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.ui.NotchDetector;
import app.ui.PremiumHelperWrapper;
import app.ui2.ColorPickerDialog;
import com.welvelia.msb.R;
import com.welvelia.msb.services.MaterialAccessibilityService4;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Enabled from the start, so the first back press shows the interstitial through the wrapper
     * before leaving.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            PremiumHelperWrapper.showInterstitialIfNeeded(SettingsActivity.this);
            // Disabling before re-dispatching keeps onBackPressed from calling this callback
            // again; the dispatcher then falls through to the default back behaviour.
            this.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Added without a lifecycle owner, so it stays registered until it disables itself.
        getOnBackPressedDispatcher().addCallback(backPressedCallback);

        // savedInstanceState is not checked, so each creation, including after recreation,
        // installs a fresh fragment.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.settingsContainer, new SettingsFragment())
            .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing Up through the dispatcher gives it the same interstitial step as the back
        // button.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        
        @Override
        public void onPause() {
            super.onPause();
            // Unregistering here pairs with the registration in onResume, so no change events reach this
            // fragment while it is not active.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Register to listen for preference changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);

            // Set the click listener for the 'key_default_color' preference
            findPreference("key_default_color").setOnPreferenceClickListener(preference -> {
                final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getActivity());
                // The colour goes into a separate "colorPrefs" file rather than the screen's
                // preferences, so onSharedPreferenceChanged never sees it and the broadcast below
                // is sent directly.
                final SharedPreferences preferences = getActivity().getSharedPreferences("colorPrefs", Context.MODE_PRIVATE);
                // The dialog is shown first so its content exists before its buttons are looked
                // up.
                colorPickerDialog.show();

                Button dndButton = colorPickerDialog.findViewById(R.id.buttonDnD);
                // The DnD button is hidden whenever the layout has one.
                if (dndButton != null) dndButton.setVisibility(View.GONE);

                final Button selectButton = colorPickerDialog.findViewById(R.id.buttonSelect);
                selectButton.setOnClickListener(v -> {
                    int color = colorPickerDialog.getColor();
                    preferences.edit().putInt("default_color", color).apply();
                    // The extra "key_update_default_color" tells the service to reload the default
                    // colour.
                    Intent intent = new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", "key_update_default_color");
                    getActivity().sendBroadcast(intent);
                    Toast.makeText(getActivity(), R.string.default_color_saved, Toast.LENGTH_SHORT).show();
                    colorPickerDialog.dismiss();
                });
                // Returning false leaves the click unhandled, so the preference's own click
                // handling still runs.
                return false;
            });

            // Set the listener for the 'clock_position' preference
            findPreference("clock_position").setOnPreferenceChangeListener((preference, newValue) -> {
                // The list value arrives as a string; for example "3" parses to 3, and only that
                // position is checked against the notch.
                int val = Integer.parseInt((String) newValue);
                // The activity's root view is what the notch position is measured from.
                View v = getActivity().findViewById(android.R.id.content).getRootView();
                if (val == 3 && NotchDetector.getNotchPosition(v) == NotchDetector.NotchPosition.CENTER) {
                    Toast.makeText(getContext(), getString(R.string.clock_position_refused), Toast.LENGTH_LONG).show();
                    return false; // Veto the change
                }
                return true; // Allow the change
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // No broadcast is sent while the fragment is detached or the accessibility service is
            // off, so changes made then are not pushed.
            if (getContext() != null && MaterialAccessibilityService4.isServiceEnabled(getContext())) {
                Intent intent;
                // Each watched key maps to an "update_this" value, all the same as the key except
                // showBatteryPercent, which is sent as batteryPercent.
                switch (key) {
                    case "overlayType":
                        intent = new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", "overlayType");
                        break;
                    case "showBatteryPercent":
                        intent = new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", "batteryPercent");
                        break;
                    case "colorAnimation":
                        intent = new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", "colorAnimation");
                        break;
                    case "clock_12_hour":
                        intent = new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", "clock_12_hour");
                        break;
                    case "clock_position":
                        intent = new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", "clock_position");
                        break;
                    case "easyMode":
                        intent = new Intent("MaterialAccessibilityService4.UPDATE").putExtra("update_this", "easyMode");
                        break;
                    default:
                        // Return early if the key doesn't match any we are listening for
                        return;
                }
                sendUpdateBroadcast(intent);
            }
        }

        private void sendUpdateBroadcast(Intent intent) {
            Context context = getActivity();
            // getActivity() can be null while the fragment is detached, so the broadcast is then skipped.
            if (context != null) {
                context.sendBroadcast(intent);
            }
        }
    }
}
