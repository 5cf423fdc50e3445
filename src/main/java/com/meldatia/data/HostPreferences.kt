/*
 * Stores the host's persistent state in one private SharedPreferences file: a generated device id,
 * the installed package and release version for each slug, the daily ad-watch count and unlock
 * date, the set of reward ids already processed, a capped queue of pending reward transactions,
 * and the time of the last reward sync. Reward grants, device-id creation and changes to the
 * pending queue lock the instance monitor, so their read-modify-write steps do not interleave with
 * each other. These reward and queue writes use commit, while the simple setters use apply. Save
 * and remove rebuild the pending queue from what pendingRewardTransactions parses.
 */
package com.meldatia.data

import android.content.Context
import android.content.SharedPreferences
import com.meldatia.model.PendingRewardTransaction
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class HostPreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val deviceId: String
        get() = synchronized(this) {
            // A missing or blank stored id is replaced by a new random UUID, and the lock stops
            // two concurrent first reads from creating two different ids.
            preferences.getString(KEY_DEVICE_ID, null)
                ?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also { value ->
                    preferences.edit().putString(KEY_DEVICE_ID, value).apply()
                }
        }

    fun installedPackageName(slug: String): String? =
        preferences.getString(packageKey(slug), null)?.takeIf { it.isNotBlank() }

    fun installedReleaseVersion(slug: String): Int? {
        val key = releaseKey(slug)
        // The contains check returns null for a slug that was never recorded, so the default of 1
        // is never returned for a missing key.
        return if (preferences.contains(key)) preferences.getInt(key, 1) else null
    }

    /**
     * Keys are lowercased through normalize, so "Foo" and "foo" share one entry, and a release
     * version below 1 is stored as 1.
     */
    fun recordInstalled(slug: String, packageName: String, releaseVersion: Int) {
        preferences.edit()
            .putString(packageKey(slug), packageName)
            .putInt(releaseKey(slug), releaseVersion.coerceAtLeast(1))
            .apply()
    }

    fun clearInstalled(slug: String) {
        preferences.edit()
            .remove(packageKey(slug))
            .remove(releaseKey(slug))
            .apply()
    }

    fun adWatchDate(): String = preferences.getString(KEY_AD_WATCH_DATE, "") ?: ""

    /**
     * A negative stored count is read as 0.
     */
    fun adWatchCount(): Int = preferences.getInt(KEY_AD_WATCH_COUNT, 0).coerceAtLeast(0)

    fun saveAdWatch(date: String, count: Int) {
        preferences.edit()
            .putString(KEY_AD_WATCH_DATE, date)
            .putInt(KEY_AD_WATCH_COUNT, count.coerceAtLeast(0))
            .apply()
    }

    fun adUnlockedDate(): String = preferences.getString(KEY_AD_UNLOCKED_DATE, "") ?: ""

    fun markAdUnlocked(date: String) {
        preferences.edit().putString(KEY_AD_UNLOCKED_DATE, date).apply()
    }

    @Synchronized
    fun hasGrantedReward(transId: String): Boolean {
        return transId.isNotBlank() && processedRewardIds().contains(transId)
    }

    @Synchronized
    fun grantRewardOnce(transId: String, date: String, requiredCount: Int): Int? {
        if (transId.isBlank()) return null
        val processedIds = processedRewardIds().toMutableSet()
        if (!processedIds.add(transId)) return null

        val currentDate = preferences.getString(KEY_AD_WATCH_DATE, "") ?: ""
        val currentCount = if (currentDate == date) {
            preferences.getInt(KEY_AD_WATCH_COUNT, 0).coerceAtLeast(0)
        } else {
            0
        }
        val nextCount = if (requiredCount > 0) (currentCount + 1).coerceAtMost(requiredCount) else currentCount + 1
        val shouldUnlock = requiredCount > 0 && nextCount >= requiredCount
        val editor = preferences.edit()
            .putString(KEY_PROCESSED_REWARD_IDS, JSONArray(processedIds.toList().takeLast(MAX_PROCESSED_REWARD_IDS)).toString())
            .putString(KEY_AD_WATCH_DATE, date)
            .putInt(KEY_AD_WATCH_COUNT, nextCount)
        if (shouldUnlock) editor.putString(KEY_AD_UNLOCKED_DATE, date)
        // commit writes the id, count and unlock date together before the count is returned, so a
        // replayed transId is rejected even after a restart.
        editor.commit()
        return nextCount
    }

    /**
     * Bad JSON gives an empty list. Items that are not objects, or that lack transId, deviceId or
     * placementId, are skipped. Missing optional fields take their defaults, and rewardAmount is
     * at least 1.
     */
    fun pendingRewardTransactions(): List<PendingRewardTransaction> {
        val raw = preferences.getString(KEY_PENDING_REWARD_TRANSACTIONS, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val transactions = mutableListOf<PendingRewardTransaction>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val transId = item.optString("transId", "")
            val deviceId = item.optString("deviceId", "")
            val placementId = item.optString("placementId", "")
            if (transId.isBlank() || deviceId.isBlank() || placementId.isBlank()) continue
            transactions += PendingRewardTransaction(
                transId = transId,
                provider = item.optString("provider", "hj"),
                deviceId = deviceId,
                placementId = placementId,
                rewardName = item.optString("rewardName", "解锁软件"),
                rewardAmount = item.optInt("rewardAmount", 1).coerceAtLeast(1),
                createdAtMs = item.optLong("createdAtMs", 0L),
            )
        }
        return transactions
    }

    @Synchronized
    fun savePendingRewardTransaction(transaction: PendingRewardTransaction) {
        if (transaction.transId.isBlank()) return
        // Any entry with the same transId is replaced, and the new one goes to the end. The queue
        // then keeps the last 20, so saving a 21st distinct entry drops the oldest.
        val current = pendingRewardTransactions()
            .filterNot { it.transId == transaction.transId }
            .plus(transaction)
            .takeLast(MAX_PENDING_REWARD_TRANSACTIONS)
        val array = JSONArray()
        current.forEach { pending ->
            array.put(
                JSONObject()
                    .put("transId", pending.transId)
                    .put("provider", pending.provider)
                    .put("deviceId", pending.deviceId)
                    .put("placementId", pending.placementId)
                    .put("rewardName", pending.rewardName)
                    .put("rewardAmount", pending.rewardAmount)
                    .put("createdAtMs", pending.createdAtMs),
            )
        }
        // Written with commit so the pending entry is on disk before returning.
        preferences.edit().putString(KEY_PENDING_REWARD_TRANSACTIONS, array.toString()).commit()
    }

    @Synchronized
    fun removePendingRewardTransaction(transId: String) {
        val array = JSONArray()
        pendingRewardTransactions()
            .filterNot { it.transId == transId }
            .forEach { pending ->
                array.put(
                    JSONObject()
                        .put("transId", pending.transId)
                        .put("provider", pending.provider)
                        .put("deviceId", pending.deviceId)
                        .put("placementId", pending.placementId)
                        .put("rewardName", pending.rewardName)
                        .put("rewardAmount", pending.rewardAmount)
                        .put("createdAtMs", pending.createdAtMs),
                )
            }
        preferences.edit().putString(KEY_PENDING_REWARD_TRANSACTIONS, array.toString()).commit()
    }

    fun lastRewardSyncMs(): Long = preferences.getLong(KEY_LAST_REWARD_SYNC_MS, 0L)

    fun saveLastRewardSyncMs(value: Long) {
        // A negative time is stored as 0, which is also the value read when nothing has been
        // saved.
        preferences.edit().putLong(KEY_LAST_REWARD_SYNC_MS, value.coerceAtLeast(0L)).apply()
    }

    private fun packageKey(slug: String): String = "installed_package_${normalize(slug)}"
    private fun releaseKey(slug: String): String = "installed_release_${normalize(slug)}"
    private fun normalize(slug: String): String = slug.lowercase(Locale.US)

    /**
     * Blank or unparseable storage gives an empty set. Blank entries are skipped, and array order
     * is kept for trimming in grantRewardOnce.
     */
    private fun processedRewardIds(): Set<String> {
        val raw = preferences.getString(KEY_PROCESSED_REWARD_IDS, "").orEmpty()
        if (raw.isBlank()) return emptySet()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptySet()
        return buildSet {
            for (index in 0 until array.length()) {
                val id = array.optString(index, "")
                if (id.isNotBlank()) add(id)
            }
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "meldatia_host"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_PROCESSED_REWARD_IDS = "ad_processed_reward_ids"
        const val KEY_AD_WATCH_DATE = "ad_watch_date"
        const val KEY_AD_WATCH_COUNT = "ad_watch_count"
        const val KEY_AD_UNLOCKED_DATE = "ad_unlocked_date"
        const val KEY_PENDING_REWARD_TRANSACTIONS = "ad_pending_reward_transactions"
        const val KEY_LAST_REWARD_SYNC_MS = "ad_last_reward_sync_ms"
        /**
         * Limits used with takeLast: at most 500 processed reward ids and 20 pending transactions
         * are written.
         */
        const val MAX_PROCESSED_REWARD_IDS = 500
        const val MAX_PENDING_REWARD_TRANSACTIONS = 20
    }
}
