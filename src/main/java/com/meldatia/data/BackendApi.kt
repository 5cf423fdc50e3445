/*
 * Wraps a JSON-over-GET backend in suspend calls that each map the response's data object onto a
 * model. Every public method goes through request, which runs on the injected dispatcher, adds the
 * action and parameters to the query, and enforces the response envelope. Missing or malformed
 * fields fall back to opt* defaults or empty strings, so models are built even from sparse data.
 * Failures reach callers as exceptions thrown by request.
 */
package com.meldatia.data

import android.net.Uri
import com.meldatia.model.AdConfig
import com.meldatia.model.AppUpdateInfo
import com.meldatia.model.PluginDownloadInfo
import com.meldatia.model.RemotePlugin
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 业务后端 HTTP 客户端（仅用 JDK `HttpURLConnection`）。
 *
 * 端点：统一 `GET {endpoint}?action=xxx&...`，返回 `{ "success": bool, "message": "", "data": {...} }`。
 */
class BackendApi(
    baseUrl: String = "https://backend.example",
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // 标准化 baseUrl。
    private val endpoint: String = baseUrl.trim().trimEnd('/').let {
        if (it.endsWith("/api")) it else "$it/api"
    }

    // 拼资源相对路径用的根
    private val origin: String = endpoint.substringBefore("/api")

    /** 上报一次应用启动。 */
    suspend fun reportAppStart(deviceId: String) {
        request(
            action = "app_start",
            params = mapOf(
                "device_id" to deviceId,
                "platform" to "android",
                "version" to "1.0",
            ),
        )
    }

    /** 拉激励广告配置。失败抛异常，由调用方兜底。 */
    suspend fun fetchAdConfig(): AdConfig {
        // A missing "ad" object yields a disabled config with a zero count and empty ids.
        val data = request(action = "bootstrap")
        val ad = data.optJSONObject("ad") ?: JSONObject()
        // The daily count is clamped, so 150 becomes 99 and -3 becomes 0.
        return AdConfig(
            enabled = ad.optBoolean("enabled", false),
            dailyRequiredCount = ad.optInt("free_ads_per_day", 0).coerceIn(0, 99),
            appId = ad.stringOrEmpty("app_id").trim(),
            rewardUnitId = ad.stringOrEmpty("reward_unit_id").trim(),
        )
    }

    /** 拉远程插件目录。 */
    suspend fun fetchPlugins(): List<RemotePlugin> {
        val data = request(action = "plugins")
        // A missing list gives an empty result rather than an error.
        val arr = data.optJSONArray("list") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, so the result can be shorter than the array,
                // whose length is only a capacity hint.
                val p = arr.optJSONObject(i) ?: continue
                // A release version that is absent, 0 or negative becomes 1, and a relative icon
                // path is expanded against the server root.
                add(
                    RemotePlugin(
                        id = p.optLong("id", 0),
                        slug = p.stringOrEmpty("slug"),
                        name = p.stringOrEmpty("name"),
                        description = p.stringOrEmpty("description"),
                        packageName = p.stringOrEmpty("package_name"),
                        version = p.stringOrEmpty("version"),
                        versionCode = p.optInt("version_code", 0),
                        releaseVersion = p.optInt("release_version", 1).coerceAtLeast(1),
                        iconUrl = absoluteAssetUrl(p.stringOrEmpty("icon_url")),
                        fileSize = p.optLong("file_size", 0),
                        source = p.stringOrEmpty("source"),
                        updatedAt = p.stringOrEmpty("updated_at"),
                    )
                )
            }
        }
    }

    /** 检查 App 是否有新版本。 */
    suspend fun fetchAppUpdate(versionCode: Int): AppUpdateInfo {
        val data = request(
            action = "app_update",
            params = mapOf("version_code" to versionCode.toString()),
        )
        // When version_code is absent it echoes the caller's code, so the update is reported at
        // the installed version.
        return AppUpdateInfo(
            version = data.stringOrEmpty("version"),
            versionCode = data.optInt("version_code", versionCode),
            updateContent = data.stringOrEmpty("update_content"),
            downloadUrl = data.stringOrEmpty("download_url"),
            forceUpdate = data.optBoolean("force_update", false),
            hasUpdate = data.optBoolean("has_update", false),
        )
    }

    /**
     * 上报插件下载并取下载地址。
     * 返回的 slug 为空时沿用传入的 slug。
     */
    suspend fun resolvePluginDownload(slug: String, deviceId: String): PluginDownloadInfo {
        val data = request(
            action = "plugin_download",
            params = mapOf("slug" to slug, "device_id" to deviceId),
        )
        // This uses the same 1-minimum rule for the release version as the plugin catalogue.
        return PluginDownloadInfo(
            slug = data.stringOrEmpty("slug").ifBlank { slug },
            name = data.stringOrEmpty("name"),
            url = data.stringOrEmpty("url"),
            source = data.stringOrEmpty("source"),
            version = data.stringOrEmpty("version"),
            versionCode = data.optInt("version_code", 0),
            releaseVersion = data.optInt("release_version", 1).coerceAtLeast(1),
            fileSize = data.optLong("file_size", 0),
            fileHash = data.stringOrEmpty("file_hash"),
        )
    }

    // ---------------------------------------------------------------
    // 通用 GET 请求：拼 query → 走 HttpURLConnection → 解析 envelope
    // ---------------------------------------------------------------

    private suspend fun request(
        action: String,
        params: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(ioDispatcher) {
        // The builder URL-encodes each value, and action goes first, ahead of the params in map
        // iteration order.
        val uriBuilder = Uri.parse(endpoint).buildUpon()
        uriBuilder.appendQueryParameter("action", action)
        for ((k, v) in params) uriBuilder.appendQueryParameter(k, v)
        val url = URL(uriBuilder.build().toString())

        // No connection is made yet; reading responseCode below opens it.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Meldatia/1.0")
        }

        try {
            val status = conn.responseCode
            // Error responses are read from errorStream, which may be null; that yields an empty
            // body and then the status-code exception below.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // A non-JSON body, such as an HTML error page, is reported only by its HTTP status.
            val envelope = runCatching { JSONObject(raw) }.getOrElse {
                throw ApiException("$status")
            }
            // Both checks must pass: a 500 with success true still throws, and a 200 with success
            // false throws the server message or, if it is blank, the status.
            val success = envelope.optBoolean("success", false) && status in 200..299
            if (!success) {
                throw ApiException(envelope.stringOrEmpty("message").ifBlank { "$status" })
            }
            // A missing data object becomes empty, so the callers' opt* defaults apply.
            envelope.optJSONObject("data") ?: JSONObject()
        } finally {
            // This runs on both success and failure paths, so the connection is released even when
            // parsing throws.
            conn.disconnect()
        }
    }

    /** 把相对路径拼成完整 URL，空串和已带 http(s) 前缀的保持原样。 */
    private fun absoluteAssetUrl(raw: String): String = when {
        // For example, "/icons/a.png" becomes origin plus "/icons/a.png", with exactly one slash
        // between them.
        raw.isBlank() -> raw
        raw.startsWith("http://") || raw.startsWith("https://") -> raw
        else -> "$origin/${raw.trimStart('/')}"
    }

    /** 字段值为 JSON null 时 optString 返回 "null" 字串，统一替换为空串。 */
    private fun JSONObject.stringOrEmpty(key: String): String {
        // An absent key also yields the empty string, as does a literal "null" value.
        val v = optString(key, "")
        return if (v == "null") "" else v
    }

    private companion object {
        /**
         * The limits apply per request; exceeding either throws SocketTimeoutException out of
         * request.
         */
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 30_000
    }
}
