/*
 * Represents a rewarded interstitial ad: construction passes the request and load callback
 * unchanged to BaseAd, and the only override returns the rewarded-interstitial experience type.
 */
package app.ads;

import app.ads.core.AdLoadCallback;
import app.ads.core.AdRequest;
import app.ads.core.AdResult;
import app.ads.core.AdError;

import com.facebook.ads.AdExperienceType;

public class RewardedInterstitialAd extends BaseAd{

    public RewardedInterstitialAd(AdRequest adRequest, AdLoadCallback<AdResult, AdError> loadCallback) {
        super(adRequest, loadCallback);
    }

    @Override
    AdExperienceType getExperienceType() {
        return AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL;
    }
}
