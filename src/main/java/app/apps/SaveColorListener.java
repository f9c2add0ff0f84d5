/*
 * Stores the dialog's chosen color under the package name, repaints the row at once and closes the
 * dialog. The next bind reads the same key, so the color persists.
 */
package app.apps;

import android.view.View;

import app.ui2.ColorPickerDialog;

class SaveColorListener implements View.OnClickListener {

    SaveColorListener(ColorPickerClickListener parent, ColorPickerDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        int color = dialog.getColor();

        AppListAdapter.getPrefs(parent.adapter).edit().putInt(
                parent.packageName,
                color)
                .apply();

        parent.holder.bindColor(color);

        dialog.dismiss();
    }

    final ColorPickerClickListener parent;
    final ColorPickerDialog dialog;
}
