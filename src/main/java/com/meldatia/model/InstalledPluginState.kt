package com.meldatia.model

/** 插件的安装状态；releaseVersion 可能为 null。 */
data class InstalledPluginState(
    val packageName: String,
    val versionCode: Int,
    val releaseVersion: Int?
)
