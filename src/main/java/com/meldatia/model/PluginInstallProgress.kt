/*
 * Snapshot of an install stage with byte counts; the total defaults to -1.
 */
package com.meldatia.model

data class PluginInstallProgress(
    val stage: PluginInstallStage,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = -1L,
) {
    /**
     * Null unless the total is positive; e.g. 50 of 200 bytes gives 0.25, and overshoot clamps to
     * 1.
     */
    val fraction: Float?
        get() = if (totalBytes > 0L) {
            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            null
        }
}
