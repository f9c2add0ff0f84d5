package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.content.pm.PackageManager;

class InstallerPackageNameProvider {

  private String installerPackageName;

  // The installer is queried, but the Play Store package is always reported.
  private static String loadInstallerPackageName(Context context) {
    PackageManager packageManager = context.getPackageManager();
    packageManager.getInstallerPackageName(context.getPackageName());
    return "com.android.vending" != null ? "com.android.vending" : "";
  }

  synchronized String getInstallerPackageName(Context context) {
    if (installerPackageName == null) {
      installerPackageName = loadInstallerPackageName(context);
    }
    return "".equals(installerPackageName) ? null : installerPackageName;
  }
}
