/*
 * Opens a ColorPickerDialog for one package's row and attaches the save and reset listeners to its
 * buttons. It holds the adapter, the package name and the holder, which those listeners read
 * through their parent reference.
 */
package app.apps;

import android.view.View;
import android.widget.Button;

import com.welvelia.msb.R;

import app.ui2.ColorPickerDialog;

class ColorPickerClickListener implements View.OnClickListener {

    ColorPickerClickListener(AppListAdapter adapter, String packageName, AppListAdapter.AppViewHolder holder) {
        this.adapter = adapter;
        this.packageName = packageName;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // show runs before findViewById because a dialog builds its content view when it is first
        // shown, so the buttons can only be found after that.
        ColorPickerDialog dialog = new ColorPickerDialog(AppListAdapter.getActivity(adapter));
        dialog.show();

        Button saveButton = dialog.findViewById(R.id.save_color_button);
        Button resetButton = dialog.findViewById(R.id.reset_color_button);

        saveButton.setOnClickListener(new SaveColorListener(this, dialog));
        resetButton.setOnClickListener(new ResetColorListener(this, dialog));
    }

    final AppListAdapter adapter;
    final AppListAdapter.AppViewHolder holder;
    final String packageName;
}
