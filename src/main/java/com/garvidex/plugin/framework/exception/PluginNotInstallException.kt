package com.garvidex.plugin.framework.exception

/**
 * 插件未安装异常
 * 当尝试加载未安装的插件时抛出此异常
 * 
 * @param message 异常信息
 */
class PluginNotInstallException(message: String) : RuntimeException(message)
