/*
 * Runs a plugin's IPluginService inside a real Android Service and forwards each lifecycle
 * callback to it. attachBaseContext swaps in the current plugin's context when one can be found.
 * The plugin instance is created lazily on the first onBind or onStartCommand, from intent extras
 * or, failing those, from PluginManager's current plugin. It stays in pluginService until
 * onDestroy clears it. Each forwarded call runs inside safely, which logs and reports failures and
 * by default stops the service.
 */
package com.garvidex.plugin.framework.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.garvidex.plugin.framework.PluginErrorReporter
import com.garvidex.plugin.framework.PluginManager

/**
 * 代理 Service
 * 
 * 负责加载并运行插件 Service，并维护其生命周期。
 * 适合没有界面的插件服务，例如推送、后台服务等。
 */
class ProxyService : Service() {
    private var pluginService: IPluginService? = null
    private var pluginPackageName: String? = null

    override fun attachBaseContext(newBase: Context?) {
        // When the lookup throws, the error is reported only if newBase is non-null, and the proxy
        // keeps the plain base context so the service still starts.
        val pluginInfo = runCatching { PluginManager.getCurrentPluginInfo() }
            .onFailure { throwable ->
                newBase?.let { context ->
                    PluginErrorReporter.report(
                        context = context,
                        throwable = throwable,
                        component = "plugin.service.attachBaseContext",
                    )
                }
            }
            .getOrNull()
        if (pluginInfo == null) {
            super.attachBaseContext(newBase)
            return
        }
        // With the plugin context as base, ContextWrapper calls such as classLoader on this
        // service resolve through the plugin.
        super.attachBaseContext(pluginInfo.pluginContext)
    }

    private fun attachService(intent: Intent?): Boolean {
        // While an instance is set, later onBind or onStartCommand calls reuse it, so the plugin's
        // onCreate runs only once.
        if (pluginService != null) {
            Log.d(TAG, "插件服务已加载，跳过重复 attach")
            return true
        }

        // Intent extras win; a null intent, a missing extra and a failed lookup all leave the
        // value null.
        pluginPackageName = intent?.getStringExtra("pluginPackageName")
            ?: runCatching { PluginManager.getCurrentPluginPackageName() }.getOrNull()
        val className = intent?.getStringExtra("pluginClassName")
            ?: runCatching { PluginManager.getCurrentPluginClassName() }.getOrNull()

        try {
            if (className == null) throw RuntimeException("获取当前插件类名失败")

            // 获取插件加载器，取不到时使用宿主自身的加载器
            val classLoader = pluginPackageName?.let {
                // An already loaded plugin is reused, otherwise loadInstalled is tried; with no
                // package name the service's own loader is used.
                PluginManager.getPluginInfo(it) ?: PluginManager.loadInstalled(applicationContext, it)
            }?.pluginContext?.classLoader ?: this.classLoader
            val pluginClass = classLoader.loadClass(className)
            // Checking before instantiation turns a wrong class name into a clear error; the class
            // also needs an accessible no-argument constructor.
            if (!IPluginService::class.java.isAssignableFrom(pluginClass)) {
                throw RuntimeException("$className 不是插件服务类")
            }
            pluginService = pluginClass.asSubclass(IPluginService::class.java)
                .getDeclaredConstructor()
                .newInstance()

            // Attaching before onCreate lets a BasePluginService subclass use its context inside
            // onCreate.
            pluginService?.attachService(this)
        } catch (throwable: Throwable) {
            reportFailure("attach", throwable)
            return false
        }

        // If onCreate throws, the instance is dropped, so a later call retries creation from
        // scratch.
        return try {
            pluginService?.onCreate()
            true
        } catch (throwable: Throwable) {
            pluginService = null
            reportFailure("onCreate", throwable)
            false
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return safely("onBind", fallback = null) {
            if (!attachService(intent)) return@safely null
            pluginService?.onBind(intent)
        }
    }

    override fun onRebind(intent: Intent?) {
        safely("onRebind") {
            pluginService?.onRebind(intent)
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return safely("onUnbind", fallback = false) {
            pluginService?.onUnbind(intent) ?: false
        }
    }

    /**
     * Below API 26 no channel is created and NotificationCompat ignores the channel id.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_ID,
                NotificationManager.IMPORTANCE_DEFAULT
            )

            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // stopOnFailure is true here, so if the notification or startForeground fails, the service
        // stops itself.
        safely("proxyOnCreate", stopOnFailure = true) {
            createNotificationChannel()
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ProxyService")
                .setContentText("Service is running...")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build()

            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * finally clears the instance and calls super.onDestroy even if reporting throws;
     * stopOnFailure is false because the service is already going away.
     */
    override fun onDestroy() {
        try {
            safely("onDestroy", stopOnFailure = false) {
                pluginService?.onDestroy()
            }
        } finally {
            pluginService = null
            super.onDestroy()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        safely("onLowMemory") {
            pluginService?.onLowMemory()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        safely("onConfigurationChanged") {
            pluginService?.onConfigurationChanged(newConfig)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Example: with no extras and no current plugin, className is null, attach reports and
        // stops the service, and START_NOT_STICKY is returned.
        return safely("onStartCommand", fallback = START_NOT_STICKY) {
            if (!attachService(intent)) return@safely START_NOT_STICKY
            pluginService?.onStartCommand(intent, flags, startId) ?: START_NOT_STICKY
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        safely("onTaskRemoved") {
            pluginService?.onTaskRemoved(rootIntent)
        }
    }

    override fun onTimeout(startId: Int) {
        safely("onTimeout") {
            pluginService?.onTimeout(startId)
        }
    }

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Stage names carry fgsType or the trim level, so reports can tell the variants apart.
        safely("onTimeout:$fgsType") {
            pluginService?.onTimeout(startId, fgsType)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        safely("onTrimMemory:$level") {
            pluginService?.onTrimMemory(level)
        }
    }

    /**
     * runCatching catches every Throwable, including Errors; since the function is inline,
     * return@safely in block only ends the lambda with a value.
     */
    private inline fun <T> safely(
        stage: String,
        fallback: T,
        stopOnFailure: Boolean = true,
        block: () -> T,
    ): T {
        return runCatching(block).getOrElse { throwable ->
            reportFailure(stage, throwable, stopOnFailure)
            fallback
        }
    }

    private inline fun safely(
        stage: String,
        stopOnFailure: Boolean = true,
        block: () -> Unit,
    ) {
        runCatching(block).onFailure { throwable ->
            reportFailure(stage, throwable, stopOnFailure)
        }
    }

    /**
     * The component becomes plugin.service.<stage>, for example plugin.service.attach;
     * pluginPackageName stays null until attachService sets it.
     */
    private fun reportFailure(stage: String, error: Throwable, stopService: Boolean = true) {
        Log.e(TAG, "插件服务生命周期 $stage 失败", error)
        PluginErrorReporter.report(
            context = this,
            throwable = error,
            component = "plugin.service.$stage",
            pluginPackage = pluginPackageName,
        )
        if (stopService) {
            stopSelf()
        }
    }

    companion object {
        private const val TAG = "ProxyService"
        private const val CHANNEL_ID = "ProxyService"
        private const val NOTIFICATION_ID = 1001
    }
}
