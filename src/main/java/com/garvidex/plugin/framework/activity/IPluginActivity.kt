package com.garvidex.plugin.framework.activity

import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * 插件 Activity 的生命周期接口，[BasePluginActivity] 是它的默认实现。
 */
interface IPluginActivity {
    /**
     * attach() —— 把宿主 host Activity 注入到 BasePluginActivity 内部字段
     * （context/activity/permissionController），之后 findViewById / setContentView /
     * startActivity 等代理方法即可使用。
     */
    fun attach(activity: ComponentActivity)

    /** onCreate(savedInstanceState) Activity 创建入口；setContentView 等 UI 初始化在此。 */
    fun onCreate(savedInstanceState: Bundle?)
    /** onStart Activity 即将可见。 */
    fun onStart()
    /** onResume Activity 进入前台。 */
    fun onResume()
    /** onPause Activity 即将失焦（被半屏/Dialog 等覆盖），应避免耗时操作。 */
    fun onPause()
    /** onStop Activity 完全不可见。 */
    fun onStop()
    /** onDestroy Activity 销毁，应释放所有资源。 */
    fun onDestroy()

    /** onNewIntent 已存在实例接收到新 intent（singleTask / singleTop / clearTop 命中时）。 */
    fun onNewIntent(intent: Intent)
    /** onSaveInstanceState 配置变化 / 进程被杀前保存临时状态；不应做耗时 IO。 */
    fun onSaveInstanceState(outState: Bundle)
    /** onRestoreInstanceState 恢复 onSaveInstanceState 保存的状态。 */
    fun onRestoreInstanceState(savedInstanceState: Bundle)

    /** onConfigurationChanged 语言 / 主题 / 尺寸 / 屏幕方向变化时回调。 */
    fun onConfigurationChanged(newConfig: Configuration)
    /** onLowMemory 系统内存紧张时回调，应释放可重建的缓存。 */
    fun onLowMemory()
    /** onTrimMemory 内存修剪时回调，level 是 ComponentCallbacks2.TRIM_MEMORY_* 常量。 */
    fun onTrimMemory(level: Int)

    /** onActivityResult 子 Activity 返回时回调。 */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    /** setContentView(layoutResId) 使用 R.layout 资源 id 加载布局。 */
    fun setContentView(layoutResID: Int)
    /** setContentView(view) 使用 View 实例加载布局。 */
    fun setContentView(view: View)
    /** findViewById 在 host Activity 上查找 View。 */
    fun <T: View> findViewById(id: Int): T?
    /** getAssets 返回 host Activity 的 AssetManager。 */
    fun getAssets() : AssetManager
    /** getResources 返回 host Activity 的 Resources。 */
    fun getResources(): Resources
    /** getLayoutInflater 返回 host Activity 的 LayoutInflater，用于 inflate 插件内布局。 */
    fun getLayoutInflater(): LayoutInflater
    /** startActivity 通过 host Activity 发起跳转。 */
    fun startActivity(intent: Intent)
    /** finish 调用 host Activity 的 finish()。 */
    fun finish()
    /** setTitle(titleId) 设置标题（同步到 ActionBar）。 */
    fun setTitle(titleId: Int)
    /** setTitle(title) 设置标题（同步到 ActionBar）。 */
    fun setTitle(title: CharSequence)
    /** 打开 edge-to-edge，把内容延伸到状态栏/底部 UI 之下。 */
    fun enableEdgeToEdge()
    /** onKeyDown 按键事件回调（含方向键/功能键）；返回 true 表示已消费。 */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
    /** onWindowFocusChanged 窗口焦点切换（前后台、键盘拉起/收起）。 */
    fun onWindowFocusChanged(hasFocus: Boolean) {}
    /** onUserLeaveHint 用户主动退场（Home / 切到其他 App），可触发后台暂停或保存。 */
    fun onUserLeaveHint() {}
    /** onBackPressed 返回键回调，默认不做处理。 */
    fun onBackPressed() {}
    /** onMultiWindowModeChanged 多窗口模式（分屏）切换。 */
    fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {}
    /** onPictureInPictureModeChanged 画中画（PiP）模式切换。 */
    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {}
    /** onTopResumedActivityChanged 顶层 resumed Activity 状态变化。 */
    fun onTopResumedActivityChanged(isTopResumed: Boolean) {}
    /** onRequestPermissionsResult 运行时权限弹窗返回结果。 */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
    /** onPostCreate Activity post-create 钩子。 */
    fun onPostCreate(savedInstanceState: Bundle?) {}
    /** onPostResume Activity post-resume 钩子，可用于延迟任务。 */
    fun onPostResume() {}
    /** setContent Compose 入口。 */
    fun setContent(content: @Composable () -> Unit)
}
