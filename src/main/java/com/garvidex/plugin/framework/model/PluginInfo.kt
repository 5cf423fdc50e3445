package com.garvidex.plugin.framework.model

import com.garvidex.plugin.framework.PluginContext

/**
 * 插件信息类
 *
 * @property pluginName 插件应用名称
 * @property packageName 插件包名，例如：com.plugin.example
 * @property versionName 插件版本名，例如：1.0.0
 * @property launchClassName 插件入口类名，例如：com.plugin.example.MainActivity
 * @property pluginDir 插件资源所在目录
 * @property pluginContext 插件上下文，可以通过它获取对应插件的代码、资源等
 */
data class PluginInfo(
    var pluginName: String,
    var packageName: String,
    var versionName: String,
    var launchClassName: String,
    var pluginDir: String,
    var pluginContext: PluginContext,
)
