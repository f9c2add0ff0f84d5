/*
 * Clears a package's stored color, repaints the row with the adapter's default color and closes
 * the dialog. Because the key is removed, later binds also fall back to the default.
 */
package app.apps;

import android.view.View;

import app.ui2.ColorPickerDialog;

class ResetColorListener implements View.OnClickListener {

    ResetColorListener(ColorPickerClickListener parent, ColorPickerDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AppListAdapter.getPrefs(parent.adapter).edit().remove(parent.packageName).apply();
        parent.holder.bindColor(AppListAdapter.getDefaultColor(parent.adapter));
        dialog.dismiss();
    }

    final ColorPickerClickListener parent;
    final ColorPickerDialog dialog;
}
