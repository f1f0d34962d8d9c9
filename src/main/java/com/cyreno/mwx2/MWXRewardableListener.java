/*
 * Callbacks from a rewarded ad: load, failure, showing, click, the two stages of dismissal, and
 * the reward due to the user with its currency data.
 */
package com.cyreno.mwx2;

public interface MWXRewardableListener {
    void onRewardableLoaded(MWXRewardable rewardable);

    void onRewardableFailed(MWXRewardable rewardable);

    void onRewardableShow(MWXRewardable rewardable);

    void onRewardableShown(MWXRewardable rewardable);

    void onRewardableClicked(MWXRewardable rewardable);

    void onRewardableDismiss(MWXRewardable rewardable);

    void onRewardableDismissed(MWXRewardable rewardable);

    void onRewardableRewardUser(MWXRewardable rewardable, MWXReward reward);

    /**
     * The currency type and amount that the ad will grant, set by its MWX2Reward bridge call.
     */
    void setRewardedCurrencyData(String type, String amount);
}
