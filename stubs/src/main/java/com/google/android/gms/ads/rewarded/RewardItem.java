/* Stand-in for the Google Mobile Ads SDK, the host of the AdMob adapter: only what the AdMob adapter and its example call. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    /** The reward handed on when the ad network names none: no type, one unit. */
    RewardItem DEFAULT_REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    String getType();

    int getAmount();
}
