package com.meldatia.model

/** 广告激励的待处理交易。 */
data class PendingRewardTransaction(
    val transId: String,
    val provider: String = "hj",
    val deviceId: String,
    val placementId: String,
    val rewardName: String = "解锁软件",
    val rewardAmount: Int = 1,
    val createdAtMs: Long
)
