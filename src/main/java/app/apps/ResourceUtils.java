/*
 * Reads the heights of the system bars, in pixels, from the platform's dimension resources.
 */
package app.apps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewConfiguration;

public class ResourceUtils {

    public static int getNavigationBarHeight(Context context, Resources resources) {
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            // A device with a hardware menu key is treated as having no on-screen navigation bar,
            // so the method returns 0 for it.
            if (!ViewConfiguration.get(context).hasPermanentMenuKey()) {
                return resources.getDimensionPixelSize(id);
            }
        }
        return 0;
    }

    public static int getStatusBarHeight(Resources resources) {
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        // This fallback is used when the resource is missing: 24dp from Android M on and 25dp
        // before, rounded up. At density 2.0 that gives 48 px on M or later.
        int px25 = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * resources.getDisplayMetrics().density);
        return px25;
    }
}
