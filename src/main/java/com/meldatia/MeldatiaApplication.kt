package com.meldatia

import android.app.Application
import com.meldatia.ad.AdManager
import com.meldatia.data.AppAdApi
import com.meldatia.data.BackendApi
import com.meldatia.data.HostPreferences
import com.meldatia.data.PluginRepository
import com.garvidex.plugin.framework.PluginManager
import com.quararex.box.api.UserManager
import java.io.File

class MeldatiaApplication : Application() {

    /**
     * Set once in onCreate; reading either before that throws.
     */
    lateinit var pluginRepository: PluginRepository
        private set
    lateinit var adManager: AdManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Plugin storage lives under the app's private files directory, so it needs no storage
        // permission and is removed on uninstall.
        PluginManager.init(this, File(filesDir, "hot-plugins"))
        UserManager.initialize(this)
        val hostPreferences = HostPreferences(this)
        val backendApi = BackendApi()
        val adApi = AppAdApi()
        // Repository and ad manager share one backend and preferences instance, so both see the
        // same host settings.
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
