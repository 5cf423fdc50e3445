/*
 * Installs, replaces, uninstalls and launches APK plugins for a host app. Each plugin's files sit
 * in its own directory under a root folder, and each loaded plugin's PluginInfo is kept in an
 * in-memory map. init or ensureInitialized must run first: they set the root directory, capture
 * the host's class loader, resources and context, and repair what interrupted updates and installs
 * left behind. install parses the archive with PackageManager, validates it, stages its files in a
 * sibling directory, commits them with one rename and then registers a PluginInfo; replace and
 * loadInstalled build on it. The launch and service methods redirect explicit intents to
 * ProxyActivity or ProxyService, passing the real target through extras and through two
 * SharedPreferences keys.
 */
package com.garvidex.plugin.framework

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build
import android.util.ArrayMap
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.garvidex.plugin.framework.activity.ProxyActivity
import com.garvidex.plugin.framework.exception.PluginNotInstallException
import com.garvidex.plugin.framework.model.PluginInfo
import com.garvidex.plugin.framework.service.ProxyService
import com.garvidex.plugin.framework.util.ReflectUtils
import com.garvidex.plugin.framework.util.unzipLibTo
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import kotlin.math.min

object PluginManager {
    const val TAG: String = "PluginManager"
    /**
     * These are keys in the GarvidexPlugin preferences file that hold the target of the last
     * launch or bind. Unlike installedPlugins, they outlive the process.
     */
    const val PREFS_KEY_CURRENT_PACKAGE_NAME = "CurrentPluginPackageName"
    const val PREFS_KEY_CURRENT_CLASS_NAME = "CurrentPluginClassName"

    /**
     * 宿主App上下文的弱引用。
     */
    private lateinit var contextRef: WeakReference<Context>

    /**
     * 插件根目录
     */
    private lateinit var sPluginsDir: File

    /**
     * 已安装的插件映射表。[插件包名, 插件信息]
     * 使用LinkedHashMap以保持插件的安装顺序。
     */
    private val installedPlugins = LinkedHashMap<String, PluginInfo>()
    /**
     * Written only as the last step of init, so true means the plugin root and the host fields
     * below have been set at least once.
     */
    @Volatile
    private var isInitialized = false

    /**
     * A name needs at least two dot-separated segments, and each must start with a letter.
     * "com.demo.app" matches; "demo" has no dot and fails, and "com.1demo" has a segment starting
     * with a digit and fails. The check runs before a name is turned into a directory name under
     * the plugin root.
     */
    private val PACKAGE_NAME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")

    /**
     * 宿主应用的 ClassLoader。
     * 当插件需要加载宿主应用中的类时，可以使用此加载器。
     */
    lateinit var hostClassLoader: ClassLoader

    /**
     * 宿主应用的包名。
     */
    lateinit var hostPackageName: String

    /**
     * 宿主应用的 AssetManager。
     */
    lateinit var hostAsset: AssetManager

    /**
     * 宿主应用的 Resources。
     */
    lateinit var hostResources: Resources

    /**
     * 宿主应用的 Theme。
     */
    lateinit var hostTheme: Resources.Theme

    /**
     * 初始化插件管理器，构建必要的运行环境
     *
     * 本方法负责创建插件系统的基础设施，包括：
     * 1. 验证并创建存储插件的目录，并恢复被中断的更新
     * 2. 建立宿主环境的关键组件引用（类加载器、资源管理器等）
     *
     * 典型用法：
     * ```
     * val rootDir = File("/path/to/app/files/plugins")
     * PluginManager.init(application, rootDir)
     * ```
     *
     * 异常场景：
     * - 当无法创建指定目录时
     * - 当宿主环境中缺少必要组件时
     *
     * @param context 宿主应用的上下文，通过它获取系统服务和应用资源
     * @param pluginsDir 存放所有插件数据的根目录，内部会创建子目录结构
     */
    @Synchronized
    fun init(context: Context, pluginsDir: File) {
        // The application context is preferred so the weak reference does not hold on to an
        // Activity. The raw context is used only when applicationContext returns null.
        val appContext = context.applicationContext ?: context
        // Evaluated before hostPackageName is overwritten below. On a first call the property is
        // uninitialized, so the result is false.
        val packageNameChanged = ::hostPackageName.isInitialized && hostPackageName != appContext.packageName

        contextRef = WeakReference(appContext)
        sPluginsDir = pluginsDir

        // A failed mkdirs throws before any host field is captured and before isInitialized is
        // set.
        if (!sPluginsDir.exists()) {
            if (!sPluginsDir.mkdirs()) {
                throw IOException("无法创建插件目录: ${sPluginsDir.absolutePath}")
            }
        }
        // Runs before anything reads plugin directories. A surviving .update-backup is renamed
        // back or dropped, and .installing folders are removed, so a crash in the middle of
        // replace or install leaves a usable layout here.
        recoverInterruptedUpdates()

        hostClassLoader = appContext.classLoader
        hostPackageName = appContext.packageName
        hostAsset = appContext.assets
        hostResources = appContext.resources
        hostTheme = appContext.theme

        // Plugins registered under a different host package are dropped together with the stored
        // current plugin. Preferences are reached through getPrefsSafely, so a failure there does
        // not abort init.
        if (packageNameChanged) {
            installedPlugins.clear()
            getPrefsSafely()?.edit {
                remove(PREFS_KEY_CURRENT_PACKAGE_NAME)
                remove(PREFS_KEY_CURRENT_CLASS_NAME)
            }
        }

        isInitialized = true
    }

    /**
     * 确保插件管理器已初始化为当前宿主和目录配置。
     *
     * 如果已经初始化为相同参数，则直接返回；配置变化时会重新执行初始化。
     *
     * 典型用法：
     * ```
     * PluginManager.ensureInitialized(context)
     * PluginManager.ensureInitialized(context, File(context.filesDir, "plugins"))
     * ```
     *
     * 异常场景：
     * - 当无法创建插件目录时
     * - 当宿主环境中缺少必要组件时
     *
     * @param context 宿主应用的上下文
     * @param pluginsDir 可选的插件根目录；为 null 时优先复用已有目录，否则使用默认目录
     */
    @Synchronized
    fun ensureInitialized(
        context: Context,
        pluginsDir: File? = null
    ) {
        val appContext = context.applicationContext ?: context
        // When pluginsDir is null, an earlier root wins; only a first-ever call falls back to
        // filesDir/hot-plugins.
        val targetPluginDir = pluginsDir
            ?: if (::sPluginsDir.isInitialized) {
                sPluginsDir
            } else {
                File(appContext.filesDir, "hot-plugins")
            }

        // init runs again when the host package or the absolute root path differs. For example,
        // passing File(filesDir, "other") after an init with hot-plugins re-runs init, which keeps
        // installedPlugins unless the package also changed.
        val alreadyInitialized =
            isInitialized &&
                    ::hostPackageName.isInitialized &&
                    hostPackageName == appContext.packageName &&
                    ::sPluginsDir.isInitialized &&
                    sPluginsDir.absolutePath == targetPluginDir.absolutePath
        if (!alreadyInitialized) {
            init(appContext, targetPluginDir)
        }
    }

    /**
     * 从插件APK文件中获取包信息。
     * 此方法使用PackageManager来获取插件APK的详细信息，包括包名、版本等。
     *
     * @param context 宿主应用上下文
     * @param apkFilePath 插件APK文件的路径
     * @return 返回解析得到的PackageInfo对象。如果解析失败，返回null。
     */
    private fun getPluginApkPackageInfo(
        context: Context,
        apkFilePath: String
    ): PackageInfo? {
        // The flags request activities, services and metadata; getPluginApkLauncherClassName needs
        // the metadata. The result is null when the archive cannot be parsed.
        return context.packageManager
            .getPackageArchiveInfo(
                apkFilePath,
                PackageManager.GET_ACTIVITIES or
                        PackageManager.GET_SERVICES or
                        PackageManager.GET_META_DATA
            )
    }

    /**
     * 获取插件APK的标签（名称）。
     * 此方法从PackageInfo中提取应用的可读名称。如果无法获取应用标签，则回退到包名。
     *
     * @param context 宿主应用的Context，用于访问PackageManager。
     * @param packageInfo 包含插件APK应用信息的PackageInfo对象。
     * @return 插件APK的标签或包名（字符串形式）。
     */
    private fun getPluginApkLabel(
        context: Context,
        packageInfo: PackageInfo
    ): String {
        // An empty label falls back to the package name, and so does a missing applicationInfo.
        val apkLabel = packageInfo.applicationInfo?.run {
            val label = loadLabel(context.packageManager)
            label.ifEmpty { packageInfo.packageName }
        } ?: packageInfo.packageName
        return apkLabel.toString()
    }

    /**
     * 获取插件的启动（Launcher）类名。
     * 此方法从PackageInfo的metaData中读取自定义的启动类名。
     * @param packageInfo 包含插件特定信息的PackageInfo。
     * @return 插件启动类的全限定名，如果未找到或metaData为空，则返回null。
     */
    fun getPluginApkLauncherClassName(packageInfo: PackageInfo): String? {
        // The launcher class comes only from the GARVIDEX_PLUGIN_LAUNCHER_CLASS metadata entry. If
        // that key holds a non-string value, getString returns null.
        if (packageInfo.applicationInfo?.metaData
                ?.containsKey("GARVIDEX_PLUGIN_LAUNCHER_CLASS") == true
        ) {
            return packageInfo.applicationInfo?.metaData
                ?.getString("GARVIDEX_PLUGIN_LAUNCHER_CLASS")
        }
        return null
    }

    /**
     * 从输入流安装插件。
     * 该方法是一个从流中接收插件安装包的便捷方法。它首先将输入流的内容复制到一个临时文件中，
     * 然后调用 [install] 方法，最后删除临时文件。
     *
     * @param context 宿主应用的上下文。
     * @param input 插件安装包的输入流。
     * @return 解析完成的 PluginInfo 对象。
     */
    @Synchronized
    fun install(
        context: Context,
        input: InputStream
    ): PluginInfo {
        // The stream is copied into codeCacheDir and the copy is deleted in finally, whether
        // install succeeds or throws. install copies the archive into the plugin directory, so the
        // temporary file is not needed afterwards.
        val pluginApkFile = File.createTempFile(
            "plugin-", ".apk", context.codeCacheDir
        )
        try {
            pluginApkFile.outputStream().use { out ->
                input.copyTo(out)
            }
            return install(context, pluginApkFile.absolutePath)
        } finally {
            pluginApkFile.delete()
        }
    }

    /**
     * Validates an APK on disk and registers it as a loaded plugin. The checks run in order:
     * manager initialized, path is a regular file, archive parses, package name matches
     * PACKAGE_NAME_PATTERN, and minSdkVersion is not above the device API. Each failure throws
     * before anything is written. A package already in installedPlugins is returned as is, with no
     * version comparison, which is why replace removes the entry first.
     */
    @Synchronized
    fun install(context: Context, pluginPath: String): PluginInfo {
        if (!isInitialized) {
            throw RuntimeException("安装插件失败，请先初始化插件管理器。")
        }

        val pluginFile = File(pluginPath)
        if (!pluginFile.isFile) {
            throw FileNotFoundException("安装插件失败，插件文件格式不正确: $pluginPath")
        }

        val pluginApkPackageInfo: PackageInfo = getPluginApkPackageInfo(context, pluginPath)
            ?: throw IOException("安装插件失败，无效的插件文件: $pluginPath")
        val pluginPackageName = validatePackageName(pluginApkPackageInfo.packageName)
        val pluginApplicationInfo = pluginApkPackageInfo.applicationInfo

        if (pluginApplicationInfo != null && pluginApplicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw IOException(
                "该插件需要 Android API ${pluginApplicationInfo.minSdkVersion}，" +
                        "当前设备为 API ${Build.VERSION.SDK_INT}"
            )
        }

        // Pointing both source paths at the archive lets PackageManager read the label and
        // resources from this file when getPluginApkLabel runs.
        pluginApplicationInfo?.sourceDir = pluginFile.absolutePath
        pluginApplicationInfo?.publicSourceDir = pluginFile.absolutePath

        if (isPluginInstalled(pluginPackageName)) {
            return getPluginInfo(pluginPackageName)
                ?: throw IOException("插件内存状态异常: $pluginPackageName")
        }

        val pluginDir = getPluginDir(pluginPackageName)
        // The launcher class must be declared and must sit under the plugin package followed by a
        // dot. For package com.a.b, com.a.b.Main passes, while com.a.bx.Main fails.
        val launchClassName = getPluginApkLauncherClassName(pluginApkPackageInfo)
            ?: throw IOException("安装插件失败，不是框架标准的插件APK: $pluginPath: 未正确声明启动器类元数据")
        if (!launchClassName.startsWith("$pluginPackageName.")) {
            throw IOException("插件启动类必须位于插件包名下")
        }
        // versionName is required because PluginInfo stores it; a null value rejects the APK
        // before any file is written.
        val versionName = pluginApkPackageInfo.versionName
            ?: throw IOException("安装插件失败，不是框架标准的插件APK: $pluginPath: 未正确定义插件版本名称")

        // Set only after the staged directory has been renamed into place. The catch below
        // therefore deletes pluginDir only when this call created it, never when the files were
        // reused.
        var installationCommitted = false
        // Files are staged in "<pkg>.installing" and only become visible through a single rename
        // into the plugin directory. A half-finished unpack is therefore never mistaken for a
        // valid install; init deletes leftover staging directories. Unpacked files are reused only
        // when pluginPath is their own plugin.apk, as in loadInstalled.
        if (!isPluginUnpacked(pluginPackageName) ||
            pluginFile.canonicalFile != getPluginApkPath(pluginPackageName).canonicalFile
        ) {
            val installingDir = File(sPluginsDir, "$pluginPackageName.installing")
            // A stale staging directory from an earlier failed call is removed first, so files
            // from two attempts cannot mix.
            if (installingDir.exists() && !installingDir.deleteRecursively()) {
                throw IOException("无法清理插件安装临时目录")
            }

            try {
                // Called with the device's first supported ABI; a false result aborts before the
                // APK is copied.
                if (!pluginFile.unzipLibTo(
                        installingDir,
                        Build.SUPPORTED_ABIS[0]
                    )
                ) {
                    throw IOException("安装插件失败，解压插件库文件失败")
                }

                // The APK copy under this fixed name is what isPluginUnpacked and loadInstalled
                // look for once the rename commits.
                pluginFile.copyTo(File(installingDir, "plugin.apk"), overwrite = true)

                // An existing plugin directory, broken (no plugin.apk) or holding an older unpack,
                // must be removed because renameTo fails if the target already exists.
                if (pluginDir.exists() && !pluginDir.deleteRecursively()) {
                    throw IOException("无法清理损坏的插件目录")
                }
                if (!installingDir.renameTo(pluginDir)) {
                    throw IOException("无法提交插件安装文件")
                }
                installationCommitted = true
            } finally {
                // On success the rename has already moved the staging directory away, so this only
                // removes partial files from a failed attempt.
                if (installingDir.exists()) {
                    installingDir.deleteRecursively()
                }
            }
        }

        Log.d(TAG, "Plugin installed successfully: $pluginPackageName")

        // Building PluginInfo can throw; for example, getHostContext throws IllegalStateException
        // once the host context has been collected. The directory committed by this call is then
        // removed and the error rethrown.
        return try {
            val pluginLabel = getPluginApkLabel(context, pluginApkPackageInfo)
            val hostContext = getHostContext()
            val pluginContext = PluginContext(hostContext, pluginDir, hostClassLoader)

            val pluginInfo = PluginInfo(
                pluginLabel,
                pluginPackageName,
                versionName,
                launchClassName,
                pluginDir.absolutePath,
                pluginContext
            )
            // Registration is the last step. Only from here on do isPluginInstalled, getPluginInfo
            // and the launch methods accept this plugin.
            installedPlugins[pluginPackageName] = pluginInfo
            pluginInfo
        } catch (e: Throwable) {
            if (installationCommitted) {
                pluginDir.deleteRecursively()
            }
            throw e
        }
    }

    /**
     * Checks disk only, unlike isPluginInstalled, which checks the in-memory map. After a process
     * restart a plugin can have files but no entry until loadInstalled runs.
     */
    @Synchronized
    fun hasInstalledFiles(pluginPackageName: String): Boolean {
        return isPluginUnpacked(pluginPackageName)
    }

    /**
     * Returns the in-memory entry if there is one. Otherwise it re-registers the plugin from its
     * own plugin.apk; install sees that the canonical paths match and skips unpacking. Throws
     * PluginNotInstallException when no plugin.apk exists.
     */
    @Synchronized
    fun loadInstalled(context: Context, pluginPackageName: String): PluginInfo {
        ensureInitialized(context)
        getPluginInfo(pluginPackageName)?.let { return it }

        val pluginApk = getPluginApkPath(pluginPackageName)
        if (!pluginApk.isFile) {
            throw PluginNotInstallException("插件文件不存在: $pluginPackageName")
        }
        return install(context, pluginApk.absolutePath)
    }

    /**
     * Swaps a new APK in for a plugin. The current directory is renamed to <pkg>.update-backup and
     * the map entry removed, so install neither returns the old entry nor reuses the old files. On
     * success the backup is deleted. A crash between these steps is repaired by
     * recoverInterruptedUpdates at the next init.
     */
    @Synchronized
    fun replace(
        context: Context,
        pluginPath: String,
        expectedPackageName: String
    ): PluginInfo {
        // The expected name is checked against the pattern before it is used to build paths, and
        // it must equal the archive's own package name.
        validatePackageName(expectedPackageName)
        val packageInfo = getPluginApkPackageInfo(context, pluginPath)
            ?: throw IOException("安装插件失败，无效的插件文件")
        if (packageInfo.packageName != expectedPackageName) {
            throw IOException("插件包名不匹配: ${packageInfo.packageName}")
        }

        val pluginDir = getPluginDir(expectedPackageName)
        val backupDir = File(sPluginsDir, "$expectedPackageName.update-backup")
        // A leftover backup is deleted so the rename below has a free target, because renameTo
        // fails if the target exists.
        if (backupDir.exists()) {
            backupDir.deleteRecursively()
        }

        // Decides whether a restore is attempted on failure; when replace is the first install
        // there is nothing to restore.
        val existedBeforeUpdate = pluginDir.exists()
        if (existedBeforeUpdate && !pluginDir.renameTo(backupDir)) {
            throw IOException("无法备份当前插件版本")
        }
        installedPlugins.remove(expectedPackageName)

        return try {
            val installedPlugin = install(context, pluginPath)
            if (backupDir.exists()) {
                backupDir.deleteRecursively()
            }
            installedPlugin
        } catch (e: Throwable) {
            // On failure, the partial directory is deleted, the backup renamed back and
            // re-registered through loadInstalled, and the original error rethrown. A failed
            // reload is ignored. If renaming the backup back fails, an IOException wrapping the
            // error is thrown instead.
            installedPlugins.remove(expectedPackageName)
            if (pluginDir.exists()) {
                pluginDir.deleteRecursively()
            }
            if (existedBeforeUpdate && backupDir.exists()) {
                if (backupDir.renameTo(pluginDir)) {
                    runCatching { loadInstalled(context, expectedPackageName) }
                } else {
                    throw IOException("插件更新失败，且旧版本恢复失败", e)
                }
            }
            throw e
        }
    }

    /**
     * Deletes the plugin directory and any backup or staging leftovers, removes the map entry, and
     * clears the stored current plugin if it names this package. A missing directory counts as
     * success and still clears the rest. If deleting an existing directory fails, false is
     * returned and the entry, the prefs and the leftovers stay as they were. Needs init, because
     * sPluginsDir is read.
     */
    @Synchronized
    fun uninstall(pluginPackageName: String): Boolean {
        validatePackageName(pluginPackageName)
        val pluginDir = File(sPluginsDir, pluginPackageName)
        val backupDir = File(sPluginsDir, "$pluginPackageName.update-backup")
        val installingDir = File(sPluginsDir, "$pluginPackageName.installing")
        if (!pluginDir.exists() || !pluginDir.isDirectory) {
            backupDir.deleteRecursively()
            installingDir.deleteRecursively()
            installedPlugins.remove(pluginPackageName)
            clearCurrentPluginIfMatches(pluginPackageName)
            return true
        }

        val deleted = pluginDir.deleteRecursively()
        if (deleted) {
            backupDir.deleteRecursively()
            installingDir.deleteRecursively()
            installedPlugins.remove(pluginPackageName)
            clearCurrentPluginIfMatches(pluginPackageName)
        }

        return deleted
    }

    /**
     * 恢复 Application 的类加载器。
     */
    fun recoverHostClassLoader() {
        // Puts hostClassLoader, captured in init, back into each loaded package record of the
        // current ActivityThread.
        setLoadedApkClassLoader(hostClassLoader)
    }

    /**
     * 设置 LoadedApk 的类加载器。
     * @param classLoader 需要设置的类加载器。
     */
    private fun setLoadedApkClassLoader(classLoader: ClassLoader) {
        // Gets the ActivityThread through its static currentActivityThread method, reads its
        // mPackages map and writes mClassLoader on each entry. If no ActivityThread comes back,
        // the method does nothing.
        val activityThread = ReflectUtils.invokeMethod("android.app.ActivityThread", "currentActivityThread", null)
            ?: return
        val mPackages = ReflectUtils.readField(activityThread::class.java, activityThread, "mPackages") as ArrayMap<*, *>
        for (value in mPackages.values) {
            // The map values are weak references; cleared ones are skipped.
            val loadedApk = (value as WeakReference<*>).get() ?: continue
            ReflectUtils.writeField(loadedApk::class.java, loadedApk, "mClassLoader", classLoader)
        }
    }

    /**
     * 设置上下文的class loader
     * @param context 上下文
     * @param newClassLoader 要设置的class loader
     */
    @Throws(
        NoSuchFieldException::class,
        IllegalAccessException::class
    )
    /**
     * Follows mBase through nested ContextWrapper layers to the innermost base context, then sets
     * mClassLoader declared on that base's own class. getDeclaredField does not search
     * superclasses, so a base class without this field throws NoSuchFieldException.
     */
    private fun setContextClassLoader(context: Context, newClassLoader: ClassLoader) {
        var currentContext = context
        while (currentContext is ContextWrapper) {
            val baseField = ContextWrapper::class.java.getDeclaredField("mBase")
            baseField.isAccessible = true
            currentContext = baseField.get(currentContext) as Context
        }
        val classLoaderField = currentContext::class.java.getDeclaredField("mClassLoader")
        classLoaderField.isAccessible = true
        classLoaderField[currentContext] = newClassLoader
    }

    /**
     * 从特定插件加载类。
     *
     * 尝试在指定的插件中加载类。
     *
     * @param pluginPackageName 插件包名，用于标识插件。
     * @param name 要加载的类的全名（包括包名）。
     * @return 如果找到类，则返回该类的Class对象；如果插件未加载或找不到类，返回null。
     */
    fun findClassFromPlugin(
        pluginPackageName: String,
        name: String
    ): Class<*>? {
        // Only plugins already in installedPlugins are searched; nothing is loaded from disk. A
        // ClassNotFoundException becomes null, while linkage errors propagate.
        val pluginInfo = getPluginInfo(pluginPackageName) ?: return null
        return try {
            pluginInfo.pluginContext.classLoader.loadClass(name)
        } catch (_: ClassNotFoundException) {
            null
        }
    }

    /**
     * 从所有插件中加载指定类名的类。
     *
     * 此函数遍历所有已安装的插件，并尝试从每个插件中加载指定的类。
     * 如果目标类在任何插件中被找到，将立即返回该类。
     *
     * @param name 要加载的类的全名（包括包名）。
     * @return 如果找到类，则返回该类的Class对象；如果在所有插件中都找不到类，返回null。
     */
    fun findClassFromPlugins(name: String): Class<*>? {
        // Iterates a snapshot in install order, so when two plugins contain the same class name,
        // the one installed first wins.
        getInstalledPlugins().values.forEach {
            it.packageName.let { pluginPackageName ->
                // 只在当前已加载的插件中查找，不触发插件加载
                val pluginClass = findClassFromPlugin(pluginPackageName, name)
                if (pluginClass != null) {
                    return pluginClass
                }
            }
        }
        return null
    }

    /**
     * 从宿主类加载器中查找类。
     *
     * @param name 类的完全限定名。
     */
    fun findClassFromHost(name: String): Class<*>? {
        // Catches Exception only, so Errors such as NoClassDefFoundError still propagate.
        return try {
            hostClassLoader.loadClass(name)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns a copy, so callers can iterate or modify it without touching the registry or
     * clashing with install and uninstall.
     */
    @Synchronized
    fun getInstalledPlugins(): LinkedHashMap<String, PluginInfo> {
        return LinkedHashMap(installedPlugins)
    }

    /**
     * 根据插件包名称获取插件信息。
     *
     * @param pluginPackageName 插件包名称，用于标识特定的插件。
     * @return 返回PluginInfo对象，如果找不到则返回null。
     */
    @Synchronized
    fun getPluginInfo(pluginPackageName: String): PluginInfo? {
        return installedPlugins[pluginPackageName]
    }

    /**
     * 获取当前插件信息。
     *
     * 返回当前加载的插件的详细信息。如果当前插件包名无效，则抛出RuntimeException。
     *
     * @return 当前插件的信息；如果该插件未加载则返回null。
     */
    fun getCurrentPluginInfo(): PluginInfo? {
        // With no stored package name this throws. A stored name whose plugin is not in memory,
        // such as after a restart before loadInstalled, returns null.
        val pluginPackageName = getCurrentPluginPackageName()
            ?: throw RuntimeException("当前目标类名无效")
        return getPluginInfo(pluginPackageName)
    }

    /**
     * 获取指定插件包名对应的插件目录。
     *
     * @param pluginPackageName 插件的包名，用于标识插件。
     * @return 插件根目录下以包名命名的目录文件对象。
     */
    private fun getPluginDir(pluginPackageName: String): File {
        return File(sPluginsDir, pluginPackageName)
    }

    /**
     * Every committed plugin directory holds its APK under this fixed name.
     */
    private fun getPluginApkPath(pluginPackageName: String): File {
        return File(getPluginDir(pluginPackageName), "plugin.apk")
    }

    /**
     * 检查插件安装目录和插件主文件是否存在。
     *
     * @param pluginPackageName 待检查的插件包名。
     * @return true 表示插件目录存在，且 plugin.apk 文件存在；false 表示以上任一条件不满足。
     */
    fun isPluginUnpacked(pluginPackageName: String): Boolean {
        val pluginDir = getPluginDir(pluginPackageName)
        val pluginApk = getPluginApkPath(pluginPackageName)
        // Both parts are required: a directory without plugin.apk counts as broken, and install
        // replaces it.
        return pluginDir.exists() && pluginDir.isDirectory && pluginApk.exists() && pluginApk.isFile
    }

    /**
     * 检查指定包名的插件是否已安装。
     *
     * @param pluginPackageName 插件包名，用于标识特定的插件。
     * @return 返回布尔值，如果插件已安装则返回true，否则返回false。
     */
    fun isPluginInstalled(pluginPackageName: String): Boolean {
        // Checks the in-memory registry only; files on disk are not consulted.
        return installedPlugins.containsKey(pluginPackageName)
    }

    /** 获取已安装插件 APK 的版本号，不加载插件类。 */
    @Synchronized
    fun getInstalledVersionCode(context: Context, pluginPackageName: String): Int? {
        // Reads the version from the installed plugin.apk without registering the plugin. On API
        // 28 and above, longVersionCode is clamped, so 5000000000 becomes 2147483647. A zero or
        // negative code returns null, as does a missing or unparsable APK.
        if (!isPluginUnpacked(pluginPackageName)) return null
        val pluginApkPath = getPluginApkPath(pluginPackageName).absolutePath
        val packageInfo = getPluginApkPackageInfo(context, pluginApkPath) ?: return null
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            min(packageInfo.longVersionCode, Int.MAX_VALUE.toLong()).toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
        return versionCode.takeIf { it > 0 }
    }

    fun getHostContext(): Context {
        // Throws IllegalStateException with this message once the weakly held host context has
        // been collected. Before init, the lateinit contextRef throws instead.
        return checkNotNull(contextRef.get()) {
            "插件管理器尚未初始化或宿主上下文已失效"
        }
    }

    /**
     * 启动插件的Activity。
     *
     * 此函数通过代理Activity先打开宿主，并告诉宿主要打开的目标Activity, 然后由宿主自己去拉起目标Activity。
     *
     * @param pluginPackageName 插件的包名，用于确定要启动的插件。
     * @param intent 用于启动插件Activity的Intent对象。
     * @throws PluginNotInstallException 如果插件未安装，则抛出此异常。
     */
    fun startPluginActivity(
        pluginPackageName: String,
        intent: Intent,
    ) {
        // getHostContext here needs contextRef from an earlier init, so these launch methods
        // cannot perform the first initialization themselves.
        ensureInitialized(getHostContext())
        if (!isPluginInstalled(pluginPackageName)) {
            throw PluginNotInstallException("插件未安装: $pluginPackageName")
        }
        val originalComponentName = intent.component
        val hostApplication = getHostContext()
        // An explicit intent is rewritten in place to target ProxyActivity, and the real class
        // travels both in extras and in prefs. An implicit intent is started unchanged.
        if (originalComponentName != null) {
            setCurrentPluginPackageName(pluginPackageName)
            setCurrentPluginClassName(originalComponentName.className)
            intent.component = ComponentName(hostApplication, ProxyActivity::class.java)
            intent.putExtra("pluginPackageName", pluginPackageName)
            intent.putExtra("pluginClassName", originalComponentName.className)
            // The assignment replaces any flags the caller set. NEW_TASK is needed because the
            // start comes from the application context, not from an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            hostApplication.startActivity(intent)
        } else {
            hostApplication.startActivity(intent)
        }

    }

    /**
     * 启动插件的前台服务。
     *
     * 此函数通过代理Service开启宿主，然后通过宿主启动插件的服务。
     *
     * @param pluginPackageName 插件的包名，用来定位要启动的插件服务。
     * @param intent 用于启动插件服务的Intent对象，包含启动所需的参数和数据。
     * @throws PluginNotInstallException 如果插件未安装，则抛出此异常。
     */
    fun startPluginForegroundService(
        pluginPackageName: String,
        intent: Intent
    ) {
        ensureInitialized(getHostContext())
        if (!isPluginInstalled(pluginPackageName)) {
            throw PluginNotInstallException("插件未安装: $pluginPackageName")
        }
        val originalComponentName = intent.component
        val hostApplication = getHostContext()
        if (originalComponentName != null) {
            setCurrentPluginPackageName(pluginPackageName)
            setCurrentPluginClassName(originalComponentName.className)
            intent.component = ComponentName(hostApplication, ProxyService::class.java)
            intent.putExtra("pluginPackageName", pluginPackageName)
            intent.putExtra("pluginClassName", originalComponentName.className)
            // ContextCompat uses startForegroundService on API 26 and above and startService
            // below.
            ContextCompat.startForegroundService(hostApplication, intent)
        } else {
            ContextCompat.startForegroundService(hostApplication, intent)
        }
    }

    fun stopPluginService(
        pluginPackageName: String,
        intent: Intent
    ) {
        ensureInitialized(getHostContext())
        if (!isPluginInstalled(pluginPackageName)) {
            throw PluginNotInstallException("插件未安装: $pluginPackageName")
        }
        val originalComponentName = intent.component
        val hostApplication = getHostContext()
        // Redirected to ProxyService, the component that actually runs. Stopping does not change
        // the current-plugin prefs.
        if (originalComponentName != null) {
            intent.component = ComponentName(hostApplication, ProxyService::class.java)
            intent.putExtra("pluginPackageName", pluginPackageName)
            intent.putExtra("pluginClassName", originalComponentName.className)
            hostApplication.stopService(intent)
        } else {
            hostApplication.stopService(intent)
        }
    }

    /**
     * 绑定插件服务。
     *
     * 此函数负责绑定指定包名的插件服务。如果插件未安装，则抛出PluginNotInstallException。
     * 成功绑定后，将更新当前插件的包名和类名，并通过代理Service进行服务绑定。
     *
     * @param pluginPackageName 插件的包名，用于标识插件。
     * @param intent 服务的Intent，用于启动插件服务。
     * @param connection 服务连接的回调接口，用于接收服务连接和断开连接事件。
     * @param flags 绑定服务的标志，定义了如何绑定服务。
     * @throws PluginNotInstallException 如果插件未安装，则抛出此异常。
     */
    fun bindPluginService(
        pluginPackageName: String,
        intent: Intent,
        connection: ServiceConnection,
        flags: Int
    ) {
        ensureInitialized(getHostContext())
        if (!isPluginInstalled(pluginPackageName)) {
            throw PluginNotInstallException("插件未安装: $pluginPackageName")
        }
        val originalComponentName = intent.component
        val hostApplication = getHostContext()
        // As with launches, the target is recorded in prefs and extras before the intent is
        // redirected to ProxyService and bound.
        if (originalComponentName != null) {
            setCurrentPluginPackageName(pluginPackageName)
            setCurrentPluginClassName(originalComponentName.className)
            intent.component = ComponentName(hostApplication, ProxyService::class.java)
            intent.putExtra("pluginPackageName", pluginPackageName)
            intent.putExtra("pluginClassName", originalComponentName.className)
            hostApplication.bindService(intent, connection, flags)
        } else {
            hostApplication.bindService(intent, connection, flags)
        }
    }

    /**
     * Unbinds conn from the host context; it must be the same object passed to the four-argument
     * bindPluginService.
     */
    fun bindPluginService(conn: ServiceConnection) {
        getHostContext().unbindService(conn)
    }

    /**
     * 根据插件包名称启动插件。
     *
     * @param pluginPackageName 插件包名称，用于标识特定的插件。
     */
    fun startPlugin(pluginPackageName: String) {
        ensureInitialized(getHostContext())
        val pluginInfo = getPluginInfo(pluginPackageName)
        // Both the map check and the lookup must pass; the overload below checks installation
        // again.
        if (!isPluginInstalled(pluginPackageName) || pluginInfo == null) {
            throw PluginNotInstallException("插件未安装: $pluginPackageName")
        }
        startPlugin(pluginInfo)
    }

    /**
     * 启动插件。
     * @param pluginInfo 插件信息。
     */
    fun startPlugin(pluginInfo: PluginInfo) {
        ensureInitialized(getHostContext())
        val pluginPackageName = pluginInfo.packageName
        if (!isPluginInstalled(pluginPackageName)) {
            throw PluginNotInstallException("插件未安装: $pluginPackageName")
        }
        val context = getHostContext()
        val pluginContext = pluginInfo.pluginContext
        // The launch class is loaded through the plugin's own class loader, and a missing class
        // throws ClassNotFoundException. startPluginActivity then redirects the resulting explicit
        // intent to ProxyActivity.
        val launchClass = pluginContext.classLoader.loadClass(pluginInfo.launchClassName)

        startPluginActivity(pluginPackageName, Intent(context, launchClass))
    }

    /**
     * 内部辅助函数，用于获取应用程序的 SharedPreferences 实例。
     *
     * SharedPreferences 是一种轻量级的存储机制，用于存储键值对数据。
     * 我们使用一个特定的名称 "GarvidexPlugin" 来区分应用内的不同配置。
     * MODE_PRIVATE 表示文件默认只能被本应用访问。
     *
     * @return 返回一个 SharedPreferences 实例，用于读取和写入本地化设置。
     * @throws RuntimeException 如果上下文不可用，则抛出此异常。
     */
    private fun getPrefs(): SharedPreferences {
        val context = contextRef.get() ?: throw RuntimeException("context is null")
        return context.getSharedPreferences("GarvidexPlugin", Context.MODE_PRIVATE)
    }

    /**
     * edit from core-ktx applies asynchronously by default: the value is visible in memory at once
     * and written to disk later.
     */
    fun setCurrentPluginPackageName(packageName: String) {
        getPrefs().edit {
            putString(PREFS_KEY_CURRENT_PACKAGE_NAME, packageName)
        }
    }

    fun getCurrentPluginPackageName(): String? {
        return getPrefs().getString(PREFS_KEY_CURRENT_PACKAGE_NAME, null)
    }

    fun setCurrentPluginClassName(className: String) {
        getPrefs().edit {
            putString(PREFS_KEY_CURRENT_CLASS_NAME, className)
        }
    }

    fun getCurrentPluginClassName(): String? {
        return getPrefs().getString(PREFS_KEY_CURRENT_CLASS_NAME, null)
    }

    /**
     * Used during init, where a preferences failure is ignored instead of aborting.
     */
    private fun getPrefsSafely(): SharedPreferences? {
        return runCatching { getPrefs() }.getOrNull()
    }

    private fun recoverInterruptedUpdates() {
        sPluginsDir.listFiles()
            ?.filter { it.isDirectory && it.name.endsWith(".update-backup") }
            ?.forEach { backup ->
                val targetDir = File(sPluginsDir, backup.name.removeSuffix(".update-backup"))
                // For com.a.b.update-backup the target is com.a.b. If the target is missing, the
                // backup is renamed back. If a target already exists from a completed install, it
                // is kept and the backup dropped. A failed rename leaves the backup in place for
                // the next init.
                if (!targetDir.exists() && !backup.renameTo(targetDir)) {
                    Log.e(TAG, "Failed to recover plugin update backup: ${targetDir.name}")
                }
                if (targetDir.exists()) {
                    backup.deleteRecursively()
                }
            }

        // Staging directories are never resumed; their contents are discarded and install stages
        // again from the APK.
        sPluginsDir.listFiles()
            ?.filter { it.isDirectory && it.name.endsWith(".installing") }
            ?.forEach { stagingDir -> stagingDir.deleteRecursively() }
    }

    /**
     * require throws IllegalArgumentException on a mismatch; the name is returned unchanged so
     * callers can use it inline.
     */
    private fun validatePackageName(packageName: String): String {
        require(PACKAGE_NAME_PATTERN.matches(packageName)) {
            "插件包名无效: $packageName"
        }
        return packageName
    }

    /**
     * Leaves the stored current plugin alone when it names a different package.
     */
    private fun clearCurrentPluginIfMatches(pluginPackageName: String) {
        if (getCurrentPluginPackageName() != pluginPackageName) return
        getPrefs().edit {
            remove(PREFS_KEY_CURRENT_PACKAGE_NAME)
            remove(PREFS_KEY_CURRENT_CLASS_NAME)
        }
    }
}
