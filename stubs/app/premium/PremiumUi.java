// Stand-in for the ads/premium SDK's screens: shows nothing and logs each call under "PremiumUi".
package app.premium;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zipoapps.premiumhelper.PremiumHelper;

public class PremiumUi {

    private static void log(String call) {
        Log.i("PremiumUi", call);
    }

    /** Ads are off once the user is premium. */
    public static boolean isReady() {
        return PremiumHelper.N().i0();
    }

    public static void loadAds() {
        log("loadAds");
    }

    public static void showPaywall(AppCompatActivity activity) {
        log("showPaywall");
    }

    public static void requestPermission(AppCompatActivity activity, int requestCode) {
        log("requestPermission");
    }

    /** The SDK lets the main screen close on back. */
    public static boolean isRatingShown(Activity activity) {
        log("isRatingShown");
        return true;
    }

    public static void showPromo(Activity activity, String source) {
        log("showPromo " + source);
    }

    public static void showBanner(Activity activity) {
        log("showBanner");
    }

    public static void showFragmentDialog(FragmentManager manager) {
        log("showFragmentDialog");
    }

    public static void showRewardAd(Activity activity) {
        log("showRewardAd");
    }

    public static class Ratings {

        public static void showRatingDialog(Activity activity, String title, String subtitle) {
            log("showRatingDialog");
        }
    }

    public static class InterstitialAds {

        public static void show(Activity activity) {
            log("showInterstitial");
        }
    }
}
