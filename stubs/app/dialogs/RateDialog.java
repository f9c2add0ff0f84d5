// Stand-in for the rating SDK's dialog types.
package app.dialogs;

public class RateDialog {

    public enum RatingType {
        STARS
    }
}
