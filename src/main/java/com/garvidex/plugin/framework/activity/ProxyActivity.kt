package com.garvidex.plugin.framework.activity

import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import com.garvidex.plugin.framework.PluginContext
import com.garvidex.plugin.framework.PluginErrorReporter
import com.garvidex.plugin.framework.PluginManager

/**
 * 代理 Activity：宿主清单中声明的唯一插件页面容器。
 *
 * 从 extras（缺省时取 [PluginManager] 记录的当前插件）得到插件包名与类名，用插件的类加载器
 * 创建 [IPluginActivity]，提供插件的资源、assets 与类加载器，并把自身生命周期转发给它。
 */
class ProxyActivity : ComponentActivity() {
    private var pluginActivity: IPluginActivity? = null
    private var pluginContext: PluginContext? = null
    private var pluginPackageName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pluginPackageName = intent.getStringExtra("pluginPackageName")
            ?: runCatching { PluginManager.getCurrentPluginPackageName() }.getOrNull()
        val className = intent.getStringExtra("pluginClassName")
            ?: runCatching { PluginManager.getCurrentPluginClassName() }.getOrNull()
        forward("onCreate") {
            val pkg = pluginPackageName ?: throw RuntimeException("获取当前插件包名失败")
            if (className == null) throw RuntimeException("获取当前插件类名失败")
            val context = (PluginManager.getPluginInfo(pkg) ?: PluginManager.loadInstalled(applicationContext, pkg))
                .pluginContext
            pluginContext = context
            val pluginClass = context.classLoader.loadClass(className)
            if (!IPluginActivity::class.java.isAssignableFrom(pluginClass)) {
                throw RuntimeException("$className 不是插件 Activity 类")
            }
            val plugin = pluginClass.asSubclass(IPluginActivity::class.java).getDeclaredConstructor().newInstance()
            plugin.attach(this)
            pluginActivity = plugin
            plugin.onCreate(savedInstanceState)
        }
    }

    override fun getResources(): Resources = pluginContext?.resources ?: super.getResources()
    override fun getAssets(): AssetManager = pluginContext?.assets ?: super.getAssets()
    override fun getClassLoader(): ClassLoader = pluginContext?.classLoader ?: super.getClassLoader()

    override fun onStart() {
        super.onStart()
        forward("onStart") { pluginActivity?.onStart() }
    }

    override fun onResume() {
        super.onResume()
        forward("onResume") { pluginActivity?.onResume() }
    }

    override fun onPause() {
        forward("onPause") { pluginActivity?.onPause() }
        super.onPause()
    }

    override fun onStop() {
        forward("onStop") { pluginActivity?.onStop() }
        super.onStop()
    }

    override fun onDestroy() {
        forward("onDestroy") { pluginActivity?.onDestroy() }
        pluginActivity = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        forward("onNewIntent") { pluginActivity?.onNewIntent(intent) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        forward("onSaveInstanceState") { pluginActivity?.onSaveInstanceState(outState) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        forward("onRestoreInstanceState") { pluginActivity?.onRestoreInstanceState(savedInstanceState) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        forward("onConfigurationChanged") { pluginActivity?.onConfigurationChanged(newConfig) }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        forward("onLowMemory") { pluginActivity?.onLowMemory() }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        forward("onTrimMemory") { pluginActivity?.onTrimMemory(level) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        forward("onActivityResult") { pluginActivity?.onActivityResult(requestCode, resultCode, data) }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        forward("onRequestPermissionsResult") {
            pluginActivity?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val handled = runCatching { pluginActivity?.onKeyDown(keyCode, event) == true }
            .onFailure { report("onKeyDown", it) }
            .getOrDefault(false)
        return handled || super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        forward("onWindowFocusChanged") { pluginActivity?.onWindowFocusChanged(hasFocus) }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        forward("onUserLeaveHint") { pluginActivity?.onUserLeaveHint() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        forward("onBackPressed") { pluginActivity?.onBackPressed() }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        forward("onMultiWindowModeChanged") { pluginActivity?.onMultiWindowModeChanged(isInMultiWindowMode, newConfig) }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        forward("onPictureInPictureModeChanged") {
            pluginActivity?.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        }
    }

    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        super.onTopResumedActivityChanged(isTopResumedActivity)
        forward("onTopResumedActivityChanged") { pluginActivity?.onTopResumedActivityChanged(isTopResumedActivity) }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        forward("onPostCreate") { pluginActivity?.onPostCreate(savedInstanceState) }
    }

    override fun onPostResume() {
        super.onPostResume()
        forward("onPostResume") { pluginActivity?.onPostResume() }
    }

    /** A failing plugin callback is reported and the page is closed. */
    private inline fun forward(stage: String, block: () -> Unit) {
        runCatching(block).onFailure { throwable ->
            report(stage, throwable)
            pluginActivity = null
            finish()
        }
    }

    private fun report(stage: String, throwable: Throwable) {
        PluginErrorReporter.report(
            context = this,
            throwable = throwable,
            component = "plugin.activity.$stage",
            pluginPackage = pluginPackageName,
        )
    }
}
