/*
 * Holds a context together with the package name read from it once at construction, plus a shared
 * logger tagged SplitInstallInfoProvider.
 */
package app.install;

import android.content.Context;

import app.core.Logger;

public final class InstallInfoProvider {

  private static final Logger logger = new Logger("SplitInstallInfoProvider");

  private final Context context;

  private final String packageName;

  public InstallInfoProvider(Context context) {
    this.context = context;
    this.packageName = context.getPackageName();
  }

}
