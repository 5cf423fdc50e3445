/*
 * Immutable record of a plugin's identity, version fields, download URL, file size and hash.
 */
package com.meldatia.model

data class PluginDownloadInfo(
    val slug: String,
    val name: String,
    val url: String,
    val source: String,
    val version: String,
    val versionCode: Int,
    val releaseVersion: Int,
    val fileSize: Long,
    val fileHash: String,
)
