/*
 * Holds a rewarded-ad outcome, with two flags derived from its status text.
 */
package com.meldatia.model

/** 激励广告奖励结果。 */
data class AppAdRewardResult(
    val success: Boolean,
    val status: String,
    val isReward: Boolean,
    val rewardName: String,
    val rewardAmount: Int,
    val transId: String,
    val purpose: String
) {
    /**
     * True when isReward is set, whatever the status, or when status is "granted" in any letter
     * case.
     */
    val isGranted: Boolean
        get() = isReward || status.equals("granted", ignoreCase = true)

    /**
     * Independent of isGranted, so both can be false, or both true when isReward is set.
     */
    val isRejected: Boolean
        get() = status.equals("rejected", ignoreCase = true)
}
