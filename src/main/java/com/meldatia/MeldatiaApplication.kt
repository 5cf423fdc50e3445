/*
 * Sets up process-wide services once at startup and exposes the plugin repository and ad manager
 * to activities. The plugin framework and user manager initialize first, with plugins kept in a
 * hot-plugins folder under internal storage. A download handler is installed next. Then a single
 * HostPreferences and BackendApi are built and shared by both the repository and the ad manager.
 * Both properties are lateinit with private setters, so reading either one before onCreate has
 * assigned it throws.
 */
package com.meldatia

import android.app.Application
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import com.meldatia.ad.AdManager
import com.meldatia.data.AppAdApi
import com.meldatia.data.BackendApi
import com.meldatia.data.HostPreferences
import com.meldatia.data.PluginRepository
import com.garvidex.plugin.framework.PluginManager
import com.garvidex.plugin.framework.api.PluginDownloadApi
import com.quararex.box.api.UserManager
import java.io.File

class MeldatiaApplication : Application() {

    lateinit var pluginRepository: PluginRepository
        private set
    lateinit var adManager: AdManager
        private set

    override fun onCreate() {
        super.onCreate()
        PluginManager.init(this, File(filesDir, "hot-plugins"))
        UserManager.initialize(this)
        // Plugins' download requests go to Android's DownloadManager; its id is handed back.
        PluginDownloadApi.installHandler(object : PluginDownloadApi.Handler {
            override fun enqueue(url: String, fileName: String?, headers: Map<String, String>): String? {
                val request = DownloadManager.Request(Uri.parse(url))
                headers.forEach { (name, value) -> request.addRequestHeader(name, value) }
                // Without a usable file name, the request keeps DownloadManager's default title
                // and destination.
                if (!fileName.isNullOrBlank()) {
                    request.setTitle(fileName)
                    request.setDestinationInExternalFilesDir(this@MeldatiaApplication, Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                // Returns null when the DownloadManager service is unavailable; otherwise it
                // returns the numeric download id as a string.
                return getSystemService(DownloadManager::class.java)?.enqueue(request)?.toString()
            }
        })
        val hostPreferences = HostPreferences(this)
        // Settings: JVM system properties point the backend and the reward service elsewhere.
        val backendApi = System.getProperty("meldatia.backend.url")?.let { BackendApi(it) } ?: BackendApi()
        val adApi = AppAdApi(
            System.getProperty("meldatia.reward.url").orEmpty(),
            System.getProperty("meldatia.reward.appKey").orEmpty(),
        )
        pluginRepository = PluginRepository(this, backendApi, hostPreferences)
        adManager = AdManager(
            this,
            backendApi,
            adApi,
            hostPreferences
        )
        adManager.initialize()
    }
}
