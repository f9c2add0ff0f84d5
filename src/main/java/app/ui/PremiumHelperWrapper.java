/*
 * Routes the app's premium, rating and ad calls through static methods to PremiumHelper and
 * PremiumUi. initPremiumHelper builds an ad-unit configuration and a rating configuration from
 * string resources and passes them, along with other builder settings, to PremiumHelper.h0. It
 * then calls y on the instance from PremiumHelper.N. The other methods pass their activity,
 * fragment manager or context directly to PremiumUi, PremiumHelper.N() or x_2, and return any
 * result unchanged.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.welvelia.msb.MainActivity;
import com.welvelia.msb.R;
import com.zipoapps.ads.config.AdManagerConfiguration;
import com.zipoapps.premiumhelper.PremiumHelper;
import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;
import com.zipoapps.premiumhelper.util.x_2;

import app.dialogs.RateDialog;
import app.premium.PremiumUi;
import app.rating.RateHelper;
import app.rating.RatingConfiguration;

public class PremiumHelperWrapper {

    /**
     * Title and subtitle come from the same string resources that the rating configuration uses,
     * so both dialogs show the same text.
     */
    public static void showRatingDialog(Activity activity) {
        PremiumUi.Ratings.showRatingDialog(activity, activity.getString(R.string.rate_title), activity.getString(R.string.rate_subtitle));
    }

    private static AdManagerConfiguration buildAdManagerConfiguration(Context context) {

        // The exit banner and exit native slots reuse the same ad-unit strings as the regular
        // banner and native slots.
        return new AdManagerConfiguration.Builder()
                .bannerAd(context.getString(R.string.banner_ad_unit))
                .interstitialAd(context.getString(R.string.interstitial_ad_unit))
                .nativeAd(context.getString(R.string.native_ad_unit))
                .rewardedAd(context.getString(R.string.rewarded_ad_unit))
                .exitBannerAd(context.getString(R.string.banner_ad_unit))
                .exitNativeAd(context.getString(R.string.native_ad_unit))
                .build();

    }

    private static RatingConfiguration buildRatingConfiguration(Context context) {
        // Builds a star-rating dialog in VALIDATE_INTENT mode with a session threshold of 3; the
        // dialog color is given as a raw numeric id rather than an R reference.
        return new RatingConfiguration.Builder()
                .setRatingType(RateDialog.RatingType.STARS)
                .setRatingMode(RateHelper.RatingMode.VALIDATE_INTENT)
                .setDialogConfig(new RatingConfiguration.DialogConfig.Builder()
                        .setColor(2131099742)
                        .build())
                .setSessionThreshold(3)
                .setTitle(context.getString(R.string.rate_title))
                .setSubtitle(context.getString(R.string.rate_subtitle)).build();
    }

    public static boolean isReady() {
        return PremiumUi.isReady();
    }

    public static void loadAds() {
        PremiumUi.loadAds();
    }

    public static void initPremiumHelper(Application context) {
        // Both configurations are built from the Application's resources before h0 receives them;
        // s is called twice in the chain, first with true and then with false, and the three
        // layout-like arguments are raw numeric ids.
        PremiumHelper.h0(context, new PremiumHelperConfiguration.a_2(false)
                .f(MainActivity.class)
                .e(context.getString(R.string.premium_sku))
                .t(2131558436)
                .k(2131558431)
                .j(2131558432)
                .i(buildRatingConfiguration(context))
                .a(buildAdManagerConfiguration(context), null)
                .s(true)
                .p(30L)
                .v(false)
                .g(true)
                .s(false)
                .m(120L)
                .u(context.getString(R.string.terms_url))
                .h(context.getString(R.string.privacy_policy_url))
                .d());

        // Called after h0 has returned, on the instance that N gives back, with two fixed strings.
        PremiumHelper.N().y("test_premium_v1_trial_7d", "$1");
    }

    public static boolean isPremiumUser() {
        return PremiumHelper.N().i0();
    }

    public static boolean checkHelperFlag(Context context) {
        return x_2.y(context);
    }

    public static void showPaywall(AppCompatActivity activity) {
        PremiumUi.showPaywall(activity);
    }

    public static void requestPermission(AppCompatActivity activity, int requestCode) {
        PremiumUi.requestPermission(activity, requestCode);
    }

    public static boolean isRatingShown(Activity activity) {
        return PremiumUi.isRatingShown(activity);
    }

    public static void showOffer(AppCompatActivity activity) {
        PremiumHelper.N().r0(activity);
    }

    /**
     * An interstitial is shown only on the branch where isReady returns false; when it returns
     * true, nothing is shown.
     */
    public static void showInterstitialIfNeeded(Activity activity) {
        if (!PremiumHelperWrapper.isReady()) {
            PremiumUi.InterstitialAds.show(activity);
        }
    }

    public static void showPromo(Activity activity, String source) {
        PremiumUi.showPromo(activity, source);
    }

    public static void showBanner(Activity activity) {
        PremiumUi.showBanner(activity);
    }

    public static void showFragmentDialog(FragmentManager manager) {
        PremiumUi.showFragmentDialog(manager);
    }

    public static void showRewardAd(Activity activity) {
        PremiumUi.showRewardAd(activity);
    }
}
