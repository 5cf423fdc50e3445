/*
 * Immutable snapshot of the ad unlock flow, with derived values for dialog visibility, remaining
 * views, progress and busy status.
 */
package com.meldatia.ad

data class AdUiState(
    val configLoaded: Boolean = false,
    val configUsable: Boolean = false,
    val requiredCount: Int = 0,
    val watchedCount: Int = 0,
    val unlocked: Boolean = false,
    val justCompleted: Boolean = false,
    val sdkReady: Boolean = false,
    val adReady: Boolean = false,
    val loading: Boolean = false,
    val playing: Boolean = false,
    val verifying: Boolean = false,
    val error: String? = null
) {
    /**
     * The dialog stays open after unlocking only while justCompleted is set.
     */
    val showUnlockDialog: Boolean
        get() = configLoaded && configUsable && (!unlocked || justCompleted)

    val remainingCount: Int
        get() = (requiredCount - watchedCount).coerceAtLeast(0)

    /**
     * Requiring a positive count avoids dividing by zero, so 3 watched of 2 required clamps to 1f.
     */
    val progressFraction: Float
        get() = if (requiredCount > 0) {
            (watchedCount.toFloat() / requiredCount).coerceIn(0f, 1f)
        } else {
            0f
        }

    val isBusy: Boolean
        get() = loading || playing || verifying
}
