// Stand-in for the premium/billing SDK: nothing is bought here, so the user is never premium
// unless a test calls setPremiumForTest.
package com.zipoapps.premiumhelper;

import android.app.Application;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

public class PremiumHelper {

    private static final PremiumHelper INSTANCE = new PremiumHelper();
    private static boolean premium;

    /** Sets the SDK up with its configuration. */
    public static void h0(Application application, PremiumHelperConfiguration configuration) {
        Log.i("PremiumHelper", "init");
    }

    public static PremiumHelper N() {
        return INSTANCE;
    }

    /** Only a test's own call makes the user premium. */
    public static void setPremiumForTest(boolean isPremium) {
        premium = isPremium;
    }

    /** Registers a display price for a product id. */
    public void y(String sku, String price) {
        Log.i("PremiumHelper", "price " + sku);
    }

    /** Whether the user has bought premium. */
    public boolean i0() {
        return premium;
    }

    /** Shows the premium offer. */
    public void r0(AppCompatActivity activity) {
        Log.i("PremiumHelper", "offer");
    }
}
