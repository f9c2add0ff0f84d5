// Stand-in for the rating SDK's modes.
package app.rating;

public class RateHelper {

    public enum RatingMode {
        VALIDATE_INTENT
    }
}
