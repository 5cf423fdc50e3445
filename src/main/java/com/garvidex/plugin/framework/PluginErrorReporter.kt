/*
 * Logs a throwable to logcat and, if a handler is installed, wraps the details in an Event and
 * passes it on. The package name comes from the explicit argument first, then PluginManager's
 * current plugin package, then the app's own package. A failure while building the event or inside
 * the handler is only logged, never passed back to the caller.
 */
package com.garvidex.plugin.framework

import android.content.Context
import android.util.Log

/**
 * 框架级错误上报器——只负责"收集 + 分发",不假设上报去哪里。
 *
 * 上报去向由通过 [installHandler] 注册的 Handler 决定。
 * 未注册时只打 logcat。
 */
object PluginErrorReporter {

    private const val TAG = "PluginError"

    data class Event(
        val packageName: String,
        val component: String,
        val message: String,
        val stackTrace: String,
        val appVersion: String,
        val extra: Map<String, Any?>
    )

    fun interface Handler {
        fun onError(event: Event)
    }

    /**
     * Volatile so that a handler installed on one thread is seen by report on any thread. There is
     * one slot, so each install replaces the previous handler.
     */
    @Volatile
    private var handler: Handler? = null

    /** 接入方扩展点:注册一个错误处理实现 */
    fun installHandler(value: Handler) {
        handler = value
    }

    fun report(
        context: Context,
        throwable: Throwable,
        component: String,
        pluginPackage: String? = null,
        extra: Map<String, Any?> = emptyMap()
    ) {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        // An exception from the PluginManager lookup counts the same as a null result and moves on
        // to the app package.
        val pkg = pluginPackage
            ?: runCatching { PluginManager.getCurrentPluginPackageName() }.getOrNull()
            ?: appContext.packageName
        Log.e(TAG, "[$pkg] $component: ${throwable.message}", throwable)

        // The handler is read once into a local, so a concurrent install cannot swap it
        // mid-report.
        val h = handler ?: return
        runCatching {
            Event(
                packageName = pkg,
                component = component,
                message = throwable.message ?: throwable.javaClass.simpleName,
                stackTrace = throwable.stackTraceToString(),
                appVersion = runCatching {
                    // A failed lookup and a null versionName both become "unknown".
                    appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
                }.getOrDefault("unknown") ?: "unknown",
                extra = extra
            )
        }.onSuccess { event ->
            runCatching { h.onError(event) }
                .onFailure { Log.e(TAG, "error handler failed", it) }
        }.onFailure { Log.e(TAG, "failed to build error event", it) }
    }
}
