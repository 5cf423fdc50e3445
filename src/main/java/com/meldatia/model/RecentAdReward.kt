/*
 * Immutable record of one ad reward callback, with its time in milliseconds.
 */
package com.meldatia.model

data class RecentAdReward(
    val transId: String,
    val placementId: String,
    val rewardName: String,
    val rewardAmount: Int,
    val purpose: String,
    val callbackAtMs: Long,
)
