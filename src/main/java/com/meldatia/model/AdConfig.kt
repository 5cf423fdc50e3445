package com.meldatia.model

/** 广告配置。 */
data class AdConfig(
    val enabled: Boolean = false,
    val dailyRequiredCount: Int = 0,
    val appId: String = "",
    val rewardUnitId: String = ""
) {
    /** 条件全满足才算可用：开关开、需看次数>0、appId/广告位都填了 */
    val isUsable: Boolean
        get() = enabled && dailyRequiredCount > 0 && appId.isNotBlank() && rewardUnitId.isNotBlank()
}
