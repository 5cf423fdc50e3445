/*
 * Connects plugin code to a host ComponentActivity that the plugin does not own. attach stores the
 * host, creates a permission controller and applies the host window theme, so attach must run
 * before any proxy or theme callback, because the lateinit fields throw until it does. Most
 * lifecycle hooks are empty. Resume and destroy drive the permission controller, and
 * configuration, picture-in-picture and multi-window changes re-apply the theme. Compose content
 * is wrapped in the host theme and an overlay host that shares overlayController with the toast,
 * loading and progress helpers.
 */
package com.garvidex.plugin.framework.activity

import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import com.garvidex.plugin.framework.PluginErrorReporter
import com.garvidex.plugin.framework.PluginManager
import com.garvidex.plugin.framework.api.PluginPermissionController
import com.garvidex.plugin.framework.api.PluginPermissionResult
import com.garvidex.plugin.framework.ui.GarvidexMaterialTheme
import com.garvidex.plugin.framework.ui.PluginOverlayController
import com.garvidex.plugin.framework.ui.PluginOverlayHost
import com.garvidex.plugin.framework.ui.PluginToastKind
import com.garvidex.plugin.framework.ui.applyGarvidexWindowTheme
import com.quararex.box.api.UserManager

/**
 * 插件 Activity 基类。
 *
 * 两种用法任选其一：
 *  1. Compose：调用 `setContent { ... }`，里面写纯 @Composable UI。
 *  2. View：用 `setContentView(layoutRes)` 传统路线。
 */
open class BasePluginActivity : IPluginActivity {

    /**
     * Every proxy and theme call reads this field, so any of them used before attach throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var activity: ComponentActivity
    /**
     * Holds the same object as activity; reportPluginError passes it to the error reporter.
     */
    protected lateinit var context: Context

    /**
     * Null before attach and after onDestroy; the permission helpers check for null and fall back
     * instead of throwing.
     */
    private var permissionController: PluginPermissionController? = null
    /**
     * Created with the instance rather than in attach, and the same object is handed to
     * PluginOverlayHost in setContent, so the show and hide helpers act on the overlay that host
     * renders.
     */
    private val overlayController: PluginOverlayController = PluginOverlayController()

    override fun attach(activity: ComponentActivity) {
        this.activity = activity
        this.context = activity
        this.permissionController = PluginPermissionController(activity)
        // The dark or light choice is read from UserManager at each call, so this line and the
        // later re-applications pick up the current setting.
        activity.window.applyGarvidexWindowTheme(UserManager.isDarkTheme())
    }

    override fun onCreate(savedInstanceState: Bundle?) {}
    override fun onStart() {}
    override fun onResume() {
        // The safe call makes this a no-op when the controller is absent.
        permissionController?.onResume()
    }
    override fun onPause() {}
    override fun onStop() {}
    override fun onDestroy() {
        // Clearing and then nulling the controller makes later permission calls take the fallback
        // paths: hasPluginPermission returns false and requests answer with all states false.
        permissionController?.clear()
        permissionController = null
        // The overlay controller is a val, so it is cleared here but not replaced.
        overlayController.clear()
    }
    override fun onNewIntent(intent: Intent) {}
    override fun onSaveInstanceState(outState: Bundle) {}
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {}
    override fun onLowMemory() {}
    override fun onTrimMemory(level: Int) {}
    override fun onConfigurationChanged(newConfig: Configuration) {
        activity.window.applyGarvidexWindowTheme(UserManager.isDarkTheme())
    }
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        // The theme is re-applied only when entering multi-window mode, not when leaving it.
        if (isInMultiWindowMode) {
            activity.window.applyGarvidexWindowTheme(UserManager.isDarkTheme())
        }
    }
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        activity.window.applyGarvidexWindowTheme(UserManager.isDarkTheme())
    }
    /**
     * Returning false reports the key as not consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false
    override fun onPostCreate(savedInstanceState: Bundle?) {}
    override fun onPostResume() {}
    override fun onTopResumedActivityChanged(isTopResumed: Boolean) {}
    override fun onUserLeaveHint() {}
    override fun onWindowFocusChanged(hasFocus: Boolean) {}

    // ------ 一些常用代理方法，方便插件写代码时直接调用 ------
    override fun setContentView(layoutResID: Int) =
        activity.setContentView(layoutResID)

    override fun setContentView(view: View) =
        activity.setContentView(view)

    override fun <T : View> findViewById(id: Int): T =
        activity.findViewById<T>(id) as T

    override fun getAssets(): AssetManager = activity.assets
    override fun getResources(): Resources = activity.resources
    override fun getLayoutInflater(): LayoutInflater = activity.layoutInflater
    override fun startActivity(intent: Intent) = activity.startActivity(intent)
    override fun finish() = activity.finish()
    override fun setTitle(title: CharSequence) {
        activity.title = title
    }
    override fun setTitle(titleId: Int) = activity.setTitle(titleId)
    override fun enableEdgeToEdge() = activity.enableEdgeToEdge()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {}

    /**
     * Suppresses the deprecation warning carried by the overridden back-press callback.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {}

    // ------ 宿主风格 Compose 容器，统一插件页与主 App 的主题外观 ------
    override fun setContent(content: @Composable () -> Unit) {
        // Nesting order is theme outermost, then the overlay host, then the plugin content, so
        // both the overlays and the plugin UI get the host theme.
        activity.setContent {
            GarvidexMaterialTheme {
                PluginOverlayHost(
                    controller = overlayController,
                    content = content,
                )
            }
        }
    }

    fun showPluginToast(message: String, kind: PluginToastKind = PluginToastKind.INFO) {
        overlayController.showToast(message, kind)
    }

    /**
     * Called with no argument, it shows the default text "加载中…".
     */
    fun showPluginLoading(message: String = "加载中…") {
        overlayController.showLoading(message)
    }

    fun hidePluginLoading() {
        overlayController.hideLoading()
    }

    fun showPluginProgress(
        title: String,
        message: String,
        progress: Float? = null,
        downloadedBytes: Long = 0L,
        totalBytes: Long = 0L,
    ) {
        // All five values are forwarded unchanged, including a null progress.
        overlayController.showProgress(title, message, progress, downloadedBytes, totalBytes)
    }

    fun hidePluginProgress() {
        overlayController.hideProgress()
    }

    fun reportPluginError(
        throwable: Throwable,
        component: String = "plugin.caught",
        extra: Map<String, Any?> = emptyMap(),
    ) {
        // runCatching keeps a failed package-name lookup from replacing the error being reported;
        // in that case the report goes out with a null package.
        val pluginPackage = runCatching { PluginManager.getCurrentPluginPackageName() }.getOrNull()
        PluginErrorReporter.report(
            context = context,
            throwable = throwable,
            component = component,
            pluginPackage = pluginPackage,
            extra = extra,
        )
    }

    /**
     * The `== true` comparison turns a missing controller (null) into false.
     */
    fun hasPluginPermission(permission: String): Boolean =
        permissionController?.has(permission) == true

    fun requestPluginPermissions(
        permissions: Collection<String>,
        callback: (PluginPermissionResult) -> Unit,
    ) {
        // If permissionController is null, for example before attach() or after onDestroy(), the
        // callback still fires exactly once, with every requested permission mapped to false and
        // granted false. An empty collection gives an empty map.
        permissionController?.request(permissions, callback)
            ?: callback(
                PluginPermissionResult(
                    granted = false,
                    states = permissions.associateWith { false },
                ),
            )
    }

    /**
     * Wraps the single name in a one-element list, so the result and the null-controller fallback
     * are the same as for the collection form.
     */
    fun requestPluginPermission(permission: String, callback: (PluginPermissionResult) -> Unit) {
        requestPluginPermissions(listOf(permission), callback)
    }
}
