// Stand-in for the rating SDK's configuration: the builders take the settings and keep none.
package app.rating;

import app.dialogs.RateDialog;

public class RatingConfiguration {

    public static class Builder {

        public Builder setRatingType(RateDialog.RatingType type) { return this; }

        public Builder setRatingMode(RateHelper.RatingMode mode) { return this; }

        public Builder setDialogConfig(DialogConfig config) { return this; }

        public Builder setSessionThreshold(int sessions) { return this; }

        public Builder setTitle(String title) { return this; }

        public Builder setSubtitle(String subtitle) { return this; }

        public RatingConfiguration build() {
            return new RatingConfiguration();
        }
    }

    public static class DialogConfig {

        public static class Builder {

            public Builder setColor(int color) { return this; }

            public DialogConfig build() {
                return new DialogConfig();
            }
        }
    }
}
