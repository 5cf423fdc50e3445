/*
 * Forwards download requests to one installed handler; until installHandler is called, enqueue
 * does nothing and returns null.
 */
package com.garvidex.plugin.framework.api

object PluginDownloadApi {
    @Volatile
    private var handler: Handler? = null

    /**
     * A later call replaces the earlier handler.
     */
    fun installHandler(value: Handler) {
        handler = value
    }

    fun enqueue(
        url: String,
        fileName: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): String? = handler?.enqueue(url, fileName, headers)

    interface Handler {
        fun enqueue(
            url: String,
            fileName: String? = null,
            headers: Map<String, String> = emptyMap(),
        ): String?
    }
}
