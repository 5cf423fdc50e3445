/*
 * Manages downloadable plugins. It lists plugins from the backend, downloads a package into the
 * cache directory with size limits, progress reports and an optional SHA-256 check, then hands it
 * to PluginManager to install or replace and records the result in HostPreferences. Each
 * PluginManager operation is preceded by ensureInitialized with the private plugins directory.
 * Restore, install, uninstall and load run under one mutex on the IO dispatcher, so they never
 * overlap. A plugin's package name comes from the remote manifest or, failing that, from what
 * preferences recorded at install time.
 */
package com.meldatia.data

import android.content.Context
import com.meldatia.model.AppUpdateInfo
import com.meldatia.model.InstalledPluginState
import com.meldatia.model.PluginDownloadInfo
import com.meldatia.model.PluginInstallProgress
import com.meldatia.model.PluginInstallStage
import com.meldatia.model.RemotePlugin
import com.garvidex.plugin.framework.PluginManager
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PluginRepository(
    context: Context,
    private val api: BackendApi,
    internal val preferences: HostPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
) : PluginRepositoryContract {

    /**
     * Keeps the application context rather than the one passed in, so the repository does not hold
     * on to a shorter-lived context.
     */
    internal val appContext = context.applicationContext

    /**
     * Plugin storage root handed to PluginManager.ensureInitialized; restoreInstalledPlugins walks
     * its subdirectories.
     */
    internal val pluginsDir: File = File(appContext.filesDir, PLUGINS_DIR_NAME)

    /**
     * Serialises all PluginManager state changes (restore, install or replace, uninstall, load) so
     * two coroutines never modify the plugin directory at the same time.
     */
    private val pluginMutex = Mutex()

    override suspend fun restoreInstalledPlugins() {
        withContext(ioDispatcher) {
            pluginMutex.withLock {
                PluginManager.ensureInitialized(appContext, pluginsDir)
                // listFiles returns null if the directory is missing or unreadable, in which case
                // nothing is restored.
                pluginsDir.listFiles()
                    ?.asSequence()
                    ?.filter { it.isDirectory && !it.name.endsWith(".installing") }
                    ?.forEach { dir ->
                        runCatching { PluginManager.loadInstalled(appContext, dir.name) }
                    }
            }
        }
    }

    override suspend fun fetchPlugins(): List<RemotePlugin> =
        api.fetchPlugins().sortedWith(
            compareByDescending<RemotePlugin> { it.updatedAtEpochMillis }
                .thenByDescending { it.releaseVersion }
                .thenByDescending { it.id },
        )

    override suspend fun getInstalledState(plugin: RemotePlugin): InstalledPluginState? =
        withContext(ioDispatcher) {
            val pkg = resolvePackageName(plugin) ?: return@withContext null
            // A lookup that throws is treated the same as "not installed", so this returns null
            // rather than failing.
            val versionCode = runCatching { PluginManager.getInstalledVersionCode(appContext, pkg) }
                .getOrNull()
                ?: return@withContext null
            InstalledPluginState(
                packageName = pkg,
                versionCode = versionCode,
                releaseVersion = preferences.installedReleaseVersion(plugin.slug),
            )
        }

    override suspend fun installOrUpdate(
        plugin: RemotePlugin,
        onProgress: (PluginInstallProgress) -> Unit,
    ): InstalledPluginState {
        // Progress arrives in order RESOLVING_DOWNLOAD, DOWNLOADING (repeated), VERIFYING if a
        // hash is given, then INSTALLING.
        onProgress(PluginInstallProgress(stage = PluginInstallStage.RESOLVING_DOWNLOAD))
        val download = api.resolvePluginDownload(plugin.slug, preferences.deviceId)
        // Fails before any network download or file is created.
        if (download.url.isBlank()) throw IOException("下载地址为空，请联系管理员")

        // The download runs outside the mutex, so a slow transfer does not block other plugin
        // operations.
        val cacheApk = downloadPluginPackage(plugin, download, onProgress)
        return try {
            onProgress(PluginInstallProgress(stage = PluginInstallStage.INSTALLING))
            withContext(ioDispatcher) {
                pluginMutex.withLock {
                    PluginManager.ensureInitialized(appContext, pluginsDir)
                    val pkg = resolvePackageName(plugin)
                    val currentCode = pkg?.let {
                        runCatching { PluginManager.getInstalledVersionCode(appContext, it) }.getOrNull()
                    }
                    // Replaces only when the package is both known and currently installed; a
                    // package name from the manifest alone still leads to a fresh install.
                    val identity = if (pkg != null && currentCode != null) {
                        PluginManager.replace(appContext, cacheApk.absolutePath, pkg)
                    } else {
                        PluginManager.install(appContext, cacheApk.absolutePath)
                    }
                    // Reads the version from the identity PluginManager returns, because the
                    // manifest may not have supplied a package name.
                    val versionCode = PluginManager.getInstalledVersionCode(appContext, identity.packageName)
                        ?: throw IOException("插件安装完成，但无法读取版本信息")
                    // Stores the release version from the download response, not from the listing,
                    // and only after installation succeeded.
                    preferences.recordInstalled(
                        slug = plugin.slug,
                        packageName = identity.packageName,
                        releaseVersion = download.releaseVersion,
                    )
                    InstalledPluginState(
                        packageName = identity.packageName,
                        versionCode = versionCode,
                        releaseVersion = download.releaseVersion,
                    )
                }
            }
        } finally {
            // The cached package is removed whether installation succeeded or threw.
            cacheApk.delete()
        }
    }

    override suspend fun uninstall(plugin: RemotePlugin) {
        withContext(ioDispatcher) {
            pluginMutex.withLock {
                PluginManager.ensureInitialized(appContext, pluginsDir)
                val pkg = resolvePackageName(plugin)
                    ?: throw IOException("找不到该插件的包名，无法卸载")
                // A false result throws, so the preference record below stays in place when
                // uninstall fails.
                if (!PluginManager.uninstall(pkg)) {
                    throw IOException("插件卸载失败，请重试")
                }
                preferences.clearInstalled(plugin.slug)
            }
        }
    }

    override suspend fun openPlugin(plugin: RemotePlugin) {
        val pkg = resolvePackageName(plugin) ?: throw IOException("找不到该插件的包名，无法启动")
        withContext(ioDispatcher) {
            pluginMutex.withLock {
                PluginManager.ensureInitialized(appContext, pluginsDir)
                PluginManager.loadInstalled(appContext, pkg)
            }
        }
        // Loading happens under the mutex on IO; only the start call runs on the main dispatcher.
        withContext(mainDispatcher) { PluginManager.startPlugin(pkg) }
    }

    override suspend fun reportAppStart() {
        api.reportAppStart(preferences.deviceId)
    }

    override suspend fun checkAppUpdate(versionCode: Int): AppUpdateInfo =
        api.fetchAppUpdate(versionCode)

    /**
     * 优先用清单中的包名；为空时回退到本机记录的已安装包名。
     */
    internal suspend fun resolvePackageName(plugin: RemotePlugin): String? =
        withContext(ioDispatcher) {
            plugin.packageName.takeUnless { it.isBlank() }
                ?: preferences.installedPackageName(plugin.slug)
        }

    private suspend fun downloadPluginPackage(
        plugin: RemotePlugin,
        download: PluginDownloadInfo,
        onProgress: (PluginInstallProgress) -> Unit,
    ): File = withContext(ioDispatcher) {
        // Keeps only letters, digits, '_' and '-', so the slug cannot add path separators to the
        // file name; e.g. "../x" becomes "x".
        val safeSlug = plugin.slug.filter { it.isLetterOrDigit() || it == '_' || it == '-' }
        // The timestamp keeps concurrent or repeated downloads of the same slug from sharing a
        // file.
        val target = File(appContext.cacheDir, "plugin-$safeSlug-${System.currentTimeMillis()}.apk")
        onProgress(
            PluginInstallProgress(
                stage = PluginInstallStage.DOWNLOADING,
                totalBytes = download.fileSize.takeIf { it > 0L } ?: -1L,
            ),
        )
        val connection = openConnection(download.url)
        try {
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw IOException("插件下载失败（HTTP $responseCode）")
            }
            // Prefers the server's Content-Length, then the size from the download info, else -1.
            val totalBytes = when {
                connection.contentLengthLong > 0L -> connection.contentLengthLong
                download.fileSize > 0L -> download.fileSize
                else -> -1L
            }
            // Early rejection only when a size is known; the loop below still enforces the limit
            // on the bytes actually received.
            if (totalBytes > MAX_APK_BYTES) throw IOException("插件包超过 512 MB 限制")
            onProgress(PluginInstallProgress(stage = PluginInstallStage.DOWNLOADING, totalBytes = totalBytes))

            connection.inputStream.use { input ->
                target.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var done = 0L
                    var lastPercent = -1
                    var lastReported = 0L
                    while (true) {
                        // Checks for cancellation before every read, so a cancelled install stops
                        // mid-transfer and the catch below removes the partial file.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        if (done > MAX_APK_BYTES) throw IOException("插件包超过 512 MB 限制")
                        output.write(buffer, 0, read)
                        // Example: 3 MiB done of 12 MiB gives 25. coerceIn caps the value at 100
                        // if more bytes arrive than declared; with an unknown size it stays -1.
                        val percent = if (totalBytes > 0L) {
                            ((done * 100L) / totalBytes).toInt().coerceIn(0, 100)
                        } else {
                            -1
                        }
                        // With a known size this reports at most once per percent change plus
                        // every 256 KiB. With an unknown size the percent is always -1, so only
                        // the byte step triggers reports.
                        val shouldReport = done == totalBytes ||
                            percent != lastPercent ||
                            done - lastReported >= DOWNLOAD_PROGRESS_STEP_BYTES
                        if (shouldReport) {
                            lastPercent = percent
                            lastReported = done
                            onProgress(
                                PluginInstallProgress(
                                    stage = PluginInstallStage.DOWNLOADING,
                                    downloadedBytes = done,
                                    totalBytes = totalBytes,
                                ),
                            )
                        }
                    }
                    // One last report carries the final byte count, which the step rules may have
                    // skipped.
                    onProgress(
                        PluginInstallProgress(
                            stage = PluginInstallStage.DOWNLOADING,
                            downloadedBytes = done,
                            totalBytes = totalBytes,
                        ),
                    )
                }
            }
            // A response body with zero bytes is rejected even when the HTTP status was
            // successful.
            if (target.length() <= 0L) throw IOException("下载的插件包为空")
            if (download.fileHash.isNotBlank()) {
                onProgress(
                    PluginInstallProgress(
                        stage = PluginInstallStage.VERIFYING,
                        downloadedBytes = target.length(),
                        totalBytes = target.length(),
                    ),
                )
                val actual = sha256(target)
                // sha256 returns lowercase hex, so the comparison ignores case to accept an
                // uppercase hash from the server.
                if (!download.fileHash.equals(actual, ignoreCase = true)) {
                    throw IOException("插件包校验失败，请重试")
                }
            }
            target
        } catch (error: Throwable) {
            target.delete()
            throw error
        } finally {
            // Runs on both success and failure, after the stream has been closed.
            connection.disconnect()
        }
    }

    internal fun openConnection(rawUrl: String): HttpURLConnection {
        val url = URL(rawUrl)
        // Rejects schemes such as file or ftp; a malformed URL already throws
        // MalformedURLException, an IOException, from the constructor.
        if (url.protocol !in setOf("http", "https")) throw IOException("不支持的下载协议")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            // Applies to each individual read, not to the whole download.
            readTimeout = READ_TIMEOUT_MILLIS
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/vnd.android.package-archive,*/*")
            setRequestProperty("User-Agent", "Meldatia/1.0")
        }
    }

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Streams the file in buffer-sized chunks, so large packages are never held in memory at
        // once.
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xFF turns a signed byte into 0..255, so -1 prints as "ff" and each byte
        // yields exactly two lowercase hex digits.
        return digest.digest().joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }

    private companion object {
        const val PLUGINS_DIR_NAME = "hot-plugins"
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 60_000

        /**
         * 536,870,912 bytes (512 MiB), checked against both the declared size and the bytes
         * actually read.
         */
        const val MAX_APK_BYTES = 512L * 1024L * 1024L
        /**
         * 262,144 bytes (256 KiB) of progress between forced reports.
         */
        const val DOWNLOAD_PROGRESS_STEP_BYTES = 256L * 1024L
    }
}
