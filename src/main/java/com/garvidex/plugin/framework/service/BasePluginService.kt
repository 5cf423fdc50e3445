/*
 * Provides no-op defaults for the IPluginService callbacks, so a plugin service overrides only
 * what it needs. The proxy must call attachService first: it stores the proxy both as proxyService
 * and as context, and reading either lateinit field before that throws. The lifecycle defaults are
 * no binder from onBind, false from onUnbind and START_NOT_STICKY from onStartCommand.
 * reportPluginError sends a throwable to PluginErrorReporter along with the current plugin
 * package.
 */
package com.garvidex.plugin.framework.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder

import androidx.annotation.RequiresApi

import com.garvidex.plugin.framework.PluginErrorReporter
import com.garvidex.plugin.framework.PluginManager

/**
 * 插件服务基类
 * 提供默认实现，插件可以继承此类以减少代码量
 * 
 * 使用方式：
 * ```kotlin
 * class MainPluginService : BasePluginService() {
 *     override fun onCreate() {
 *         super.onCreate()
 *         // 初始化代码
 *     }
 * }
 * ```
 */
open class BasePluginService : IPluginService {
    protected lateinit var proxyService: Service
    protected lateinit var context: Context
    
    override fun attachService(proxyService: Service) {
        this.proxyService = proxyService
        this.context = proxyService
    }
    
    override fun onCreate() {}
    
    override fun onDestroy() {}
    
    override fun onLowMemory() {}
    
    override fun onTrimMemory(level: Int) {}

    override fun onTaskRemoved(rootIntent: Intent?) {}

    override fun onConfigurationChanged(newConfig: Configuration) {}
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onUnbind(intent: Intent?): Boolean = false
    
    override fun onRebind(intent: Intent?) {}
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = Service.START_NOT_STICKY

    override fun onTimeout(startId: Int) {}

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    override fun onTimeout(startId: Int, fgsType: Int) {}

    fun reportPluginError(
        throwable: Throwable,
        component: String = "plugin.service.caught",
        extra: Map<String, Any?> = emptyMap(),
    ) {
        // runCatching keeps a failing package lookup from hiding the error being reported; in that
        // case the report goes out with a null package.
        val pluginPackageName = runCatching { PluginManager.getCurrentPluginPackageName() }.getOrNull()
        PluginErrorReporter.report(context, throwable, component, pluginPackageName, extra)
    }
}
