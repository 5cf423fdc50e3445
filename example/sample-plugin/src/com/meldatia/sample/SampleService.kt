package com.meldatia.sample

import android.app.Service
import android.content.Intent
import android.util.Log
import com.garvidex.plugin.framework.service.BasePluginService

/** The sample plugin's service, hosted by the framework's ProxyService; it asks to be restarted. */
class SampleService : BasePluginService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("SampleService", "started #$startId in ${proxyService.javaClass.simpleName}")
        return Service.START_STICKY
    }
}
