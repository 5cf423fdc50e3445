package com.garvidex.plugin.framework.service

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder

/**
 * 插件 Service 的生命周期接口，[BasePluginService] 是它的默认实现；由 [ProxyService] 驱动。
 */
interface IPluginService {
    /** 在 onCreate 之前注入宿主代理 Service。 */
    fun attachService(proxyService: Service)
    fun onCreate()
    fun onDestroy()
    fun onLowMemory()
    fun onTrimMemory(level: Int)
    fun onTaskRemoved(rootIntent: Intent?)
    fun onConfigurationChanged(newConfig: Configuration)
    fun onBind(intent: Intent?): IBinder?
    fun onUnbind(intent: Intent?): Boolean
    fun onRebind(intent: Intent?)
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    fun onTimeout(startId: Int)
    fun onTimeout(startId: Int, fgsType: Int)
}
