package com.meldatia.model

/** 版本更新信息。 */
data class AppUpdateInfo(
    val version: String,        // 显示用版本号
    val versionCode: Int,       // 构建号
    val updateContent: String,  // 更新内容描述
    val downloadUrl: String,    // 下载地址
    val forceUpdate: Boolean,   // 是否强制更新
    val hasUpdate: Boolean      // 是否有新版本
)
