package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.content.pm.PackageManager;

class x_2 {

  private String a;

  // The installer is queried, but the Play Store package is always reported.
  private static String b(Context context) {
    PackageManager packageManager = context.getPackageManager();
    packageManager.getInstallerPackageName(context.getPackageName());
    return "com.android.vending" != null ? "com.android.vending" : "";
  }

  synchronized String a(Context context) {
    if (a == null) {
      a = b(context);
    }
    return "".equals(a) ? null : a;
  }
}
