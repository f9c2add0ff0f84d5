/*
 * Supplies a reward item whose amount is one on every call, with a constant type string.
 */
package app.ads;

import app.reward.RewardItem;

public class DefaultReward implements RewardItem {
    @Override
    public String getType() {
        return "";
    }

    @Override
    public int getAmount() {
        return 1;
    }
}
