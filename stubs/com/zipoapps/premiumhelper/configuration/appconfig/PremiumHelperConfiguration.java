// Stand-in for the premium SDK's configuration: the builder takes the app's settings and keeps none.
package com.zipoapps.premiumhelper.configuration.appconfig;

import com.zipoapps.ads.config.AdManagerConfiguration;

import app.rating.RatingConfiguration;

public class PremiumHelperConfiguration {

    public static class a_2 {

        public a_2(boolean debug) {
        }

        public a_2 f(Class<?> mainActivity) { return this; }

        public a_2 e(String sku) { return this; }

        public a_2 t(int layout) { return this; }

        public a_2 k(int layout) { return this; }

        public a_2 j(int layout) { return this; }

        public a_2 i(RatingConfiguration rating) { return this; }

        public a_2 a(AdManagerConfiguration ads, AdManagerConfiguration testAds) { return this; }

        public a_2 s(boolean flag) { return this; }

        public a_2 p(long seconds) { return this; }

        public a_2 v(boolean flag) { return this; }

        public a_2 g(boolean flag) { return this; }

        public a_2 m(long seconds) { return this; }

        public a_2 u(String url) { return this; }

        public a_2 h(String url) { return this; }

        public PremiumHelperConfiguration d() {
            return new PremiumHelperConfiguration();
        }
    }
}
