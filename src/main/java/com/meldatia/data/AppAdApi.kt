package com.meldatia.data

import android.net.Uri
import com.meldatia.model.AppAdRewardResult
import com.meldatia.model.PendingRewardTransaction
import com.meldatia.model.RecentAdReward
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 激励广告奖励服务 HTTP 客户端（仅用 JDK `HttpURLConnection`）。
 *
 * 端点：`POST {baseUrl}/reward/report`、`GET {baseUrl}/reward/status`、`GET {baseUrl}/reward/recent`，
 * 请求头 `X-App-Key`；返回 `{ "success": bool, "code": "", "message": "", "data": {...} }`。
 * baseUrl 或 appKey 为空时视为未配置。
 */
class AppAdApi(
    baseUrl: String = "",
    private val appKey: String = "",
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val endpoint: String = baseUrl.trim().trimEnd('/')

    fun isConfigured(): Boolean = endpoint.isNotBlank() && appKey.isNotBlank()

    /** 上报一笔激励交易，返回服务端核验结果。 */
    suspend fun reportTransaction(transaction: PendingRewardTransaction): AppAdRewardResult {
        val body = JSONObject()
            .put("trans_id", transaction.transId)
            .put("provider", transaction.provider)
            .put("device_id", transaction.deviceId)
            .put("placement_id", transaction.placementId)
            .put("reward_name", transaction.rewardName)
            .put("reward_amount", transaction.rewardAmount)
            .put("created_at_ms", transaction.createdAtMs)
        return request("report", body = body).toRewardResult()
    }

    /** 查询一笔交易的核验状态。 */
    suspend fun rewardStatus(deviceId: String, provider: String, transId: String): AppAdRewardResult =
        request(
            "status",
            params = mapOf("device_id" to deviceId, "provider" to provider, "trans_id" to transId),
        ).toRewardResult()

    /** 拉取本设备 fromMillis 之后已发放的奖励。 */
    suspend fun recentRewards(deviceId: String, provider: String, fromMillis: Long): List<RecentAdReward> {
        val data = request(
            "recent",
            params = mapOf("device_id" to deviceId, "provider" to provider, "from_ms" to fromMillis.toString()),
        )
        val arr = data.optJSONArray("list") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                add(
                    RecentAdReward(
                        transId = r.optString("trans_id", ""),
                        placementId = r.optString("placement_id", ""),
                        rewardName = r.optString("reward_name", ""),
                        rewardAmount = r.optInt("reward_amount", 1),
                        purpose = r.optString("purpose", ""),
                        callbackAtMs = r.optLong("callback_at_ms", 0L),
                    )
                )
            }
        }
    }

    private suspend fun request(
        path: String,
        params: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): JSONObject = withContext(ioDispatcher) {
        val uriBuilder = Uri.parse("$endpoint/reward/$path").buildUpon()
        for ((k, v) in params) uriBuilder.appendQueryParameter(k, v)
        val conn = (URL(uriBuilder.build().toString()).openConnection() as HttpURLConnection).apply {
            requestMethod = if (body != null) "POST" else "GET"
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-App-Key", appKey)
        }
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val envelope = runCatching { JSONObject(raw) }.getOrElse {
                throw AppAdApiException(status, "", "$status")
            }
            if (!envelope.optBoolean("success", false) || status !in 200..299) {
                throw AppAdApiException(
                    status,
                    envelope.optString("code", ""),
                    envelope.optString("message", "").ifBlank { "$status" },
                )
            }
            envelope.optJSONObject("data") ?: JSONObject()
        } finally {
            conn.disconnect()
        }
    }

    private fun JSONObject.toRewardResult() = AppAdRewardResult(
        success = true,
        status = optString("status", ""),
        isReward = optBoolean("is_reward", false),
        rewardName = optString("reward_name", ""),
        rewardAmount = optInt("reward_amount", 0),
        transId = optString("trans_id", ""),
        purpose = optString("purpose", ""),
    )

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 30_000
    }
}
