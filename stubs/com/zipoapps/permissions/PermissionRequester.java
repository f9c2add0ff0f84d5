// Replacement for the permissions library: asks for one runtime permission, with a rationale
// dialog where the system says to explain, and a dialog to the app's settings once the
// permission is permanently denied.
package com.zipoapps.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionRequester {

    public interface RationaleListener {
        void onRationale(PermissionRequester requester);
    }

    public interface PermanentlyDeniedListener {
        /** justDenied: the user has just refused it for good in the system's dialog. */
        void onPermanentlyDenied(PermissionRequester requester, Boolean justDenied);
    }

    private final AppCompatActivity activity;
    private final String permission;
    private final ActivityResultLauncher<String> launcher;
    private RationaleListener rationaleListener;
    private PermanentlyDeniedListener permanentlyDeniedListener;

    /** Must be made before the activity is started, as its result launcher is registered here. */
    public PermissionRequester(AppCompatActivity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
        launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onResult);
    }

    /** Sets what happens when the system says to explain the permission before asking again. */
    public PermissionRequester r(RationaleListener listener) {
        rationaleListener = listener;
        return this;
    }

    /** Sets what happens when the permission is permanently denied. */
    public PermissionRequester t(PermanentlyDeniedListener listener) {
        permanentlyDeniedListener = listener;
        return this;
    }

    /** Asks for the permission, unless it is granted already. */
    public void k() {
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (rationaleListener != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            rationaleListener.onRationale(this);
        } else {
            launcher.launch(permission);
        }
    }

    private void onResult(boolean granted) {
        if (!granted && permanentlyDeniedListener != null
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            permanentlyDeniedListener.onPermanentlyDenied(this, true);
        }
    }

    /** The rationale dialog; its button asks for the permission. */
    public void n(int title, int message, int positive) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> launcher.launch(permission))
                .show();
    }

    /** The dialog to the app's settings, where a permanently denied permission can be granted. */
    public void m(int title, int message, int negative, int positive) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(negative, null)
                .setPositiveButton(positive, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .show();
    }
}
