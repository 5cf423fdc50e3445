/*
 * Plugin listing entry whose updatedAt text is parsed into epoch milliseconds on each access.
 */
package com.meldatia.model

import java.text.SimpleDateFormat
import java.util.Locale

data class RemotePlugin(
    val id: Long,
    val slug: String,
    val name: String,
    val description: String,
    val packageName: String,
    val version: String,
    val versionCode: Int,
    val releaseVersion: Int,
    val iconUrl: String,
    val fileSize: Long,
    val source: String,
    val updatedAt: String,
) {
    /**
     * Reads the text as yyyy-MM-dd HH:mm:ss in the JVM default time zone; any parse failure yields
     * 0.
     */
    val updatedAtEpochMillis: Long
        get() = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(updatedAt)
                ?.time
                ?: 0L
        }.getOrDefault(0L)
}
