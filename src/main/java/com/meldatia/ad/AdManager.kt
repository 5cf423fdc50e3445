/*
 * Runs a daily unlock gate that asks the user to watch rewarded video ads. initialize loads the
 * remote ad config, and applyConfig then works out today's progress from preferences, starts the
 * ad SDK with a timeout watchdog and limited retries, and prepares a reward ad bound to the
 * current resumed activity. When the SDK reports a reward, the transaction is saved as pending,
 * reported to the reward server, and polled until it is granted or rejected; only a grant for the
 * unlock purpose moves the day's count forward. Pending transactions and rewards the server
 * recently recorded are synced again on activity resume and after the config loads. The scope uses
 * the main dispatcher and SDK callbacks go through runOnMain, so the coroutines and callbacks read
 * and write the plain var fields on the main thread.
 */
package com.meldatia.ad

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.meldatia.data.AppAdApi
import com.meldatia.data.AppAdApiException
import com.meldatia.data.BackendApi
import com.meldatia.data.HostPreferences
import com.meldatia.model.AdConfig
import com.meldatia.model.AppAdRewardResult
import com.meldatia.model.PendingRewardTransaction
import com.hzhj.openads.HJAdsSdk
import com.hzhj.openads.HJAdsSdkReward
import com.hzhj.openads.HJRewardVerify
import com.hzhj.openads.domain.HJAdError
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener
import com.hzhj.openads.req.HJRewardAdRequest
import com.quatatix.vivatb.WindMillAd
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds at most one reward ad at a time, built for one activity. The lifecycle callbacks
 * registered in init keep activityRef on the latest resumed activity.
 */
class AdManager(
    application: Application,
    private val api: BackendApi,
    private val appAdApi: AppAdApi,
    private val preferences: HostPreferences
) {
    private val app = application.applicationContext as Application
    /**
     * SupervisorJob stops one failed verification or sync coroutine from cancelling the others.
     * Main.immediate runs a launched block at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Runs the delayed SDK retries, the init watchdog and the delayed preloads that follow a close
     * or a verification.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mutableState = MutableStateFlow(AdUiState())
    val state: StateFlow<AdUiState> = mutableState.asStateFlow()

    /**
     * Makes initialize a one-shot call; later calls return at once.
     */
    private var started = false
    private var config = AdConfig()
    /**
     * The latest resumed activity. A weak reference, so a destroyed activity is not kept alive by
     * this manager.
     */
    private var activityRef = WeakReference<Activity>(null)
    /**
     * The activity that rewardAd was built with. ensureReward compares it by identity to decide
     * whether the ad can be reused.
     */
    private var rewardActivityRef = WeakReference<Activity>(null)
    private var rewardAd: HJAdsSdkReward? = null
    /**
     * The app id the SDK was last started with. Together with sdkInitialized, it lets
     * ensureSdkInitialized skip a repeated start.
     */
    private var sdkStartedAppId: String? = null
    private var sdkInitialized = false
    private var sdkInitFailed = false
    /**
     * A pending user request to play. prepareReward sets it only when autoPlay is true, and
     * showReward, a load or play error, or a close clears it.
     */
    private var showWhenReady = false
    private var initWatchdog: Runnable? = null
    /**
     * Counts automatic restarts after onInitFailed. With MAX_INIT_ATTEMPTS = 2, a start with the
     * count reset can fail twice and be retried twice; the third failure is final, which makes
     * three starts in all.
     */
    private var initAttempt = 0
    private var recentSyncInProgress = false
    /**
     * Set by onVideoRewarded and reset just before each show, so the close callback can tell
     * whether this play earned a reward.
     */
    private var rewardCallbackReceived = false
    /**
     * Transaction ids whose verification coroutine is running. add returning false blocks a second
     * verification of the same id, and verifying stays true while the set is not empty.
     */
    private val activeVerificationIds = linkedSetOf<String>()

    /**
     * A resume attaches the activity and a destroy detaches it; the other lifecycle events are
     * ignored.
     */
    private val activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            attachActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            detachActivity(activity)
        }
    }

    private val sdkInitListener = object : WindMillAd.WindMillAdInitListener {
        // Cancels the timeout watchdog, marks the SDK ready, and preloads an ad without playing it
        // if the unlock dialog is showing.
        override fun onInitSuccess() = runOnMain {
            initWatchdog?.let(mainHandler::removeCallbacks)
            initWatchdog = null
            sdkInitialized = true
            sdkInitFailed = false
            mutableState.update { it.copy(sdkReady = true, error = null) }
            val activity = activityRef.get()
            if (activity != null && state.value.showUnlockDialog) {
                prepareReward(activity, autoPlay = false)
            }
        }

        override fun onInitFailed(errorCode: Int, errorMsg: String?) = runOnMain {
            // Retries first, after INIT_RETRY_DELAY_MILLIS. retrySdkAfterFailure keeps
            // initAttempt, so the limit counts up across these retries.
            if (initAttempt < MAX_INIT_ATTEMPTS) {
                initAttempt += 1
                mainHandler.postDelayed(::retrySdkAfterFailure, INIT_RETRY_DELAY_MILLIS)
            } else {
                // Out of retries: the watchdog is cancelled and sdkInitFailed is set, so the next
                // watchReward starts initialization again.
                initWatchdog?.let(mainHandler::removeCallbacks)
                initWatchdog = null
                sdkInitialized = false
                sdkInitFailed = true
                mutableState.update {
                    it.copy(
                        sdkReady = false,
                        error = "广告服务初始化失败，请点击重试。"
                    )
                }
            }
        }
    }

    private val rewardListener = object : HJOnAdsSdkRewardListener {
        override fun onVideoAdLoadSuccess(placementId: String?) = runOnMain {
            mutableState.update { it.copy(adReady = true, loading = false, error = null) }
            // A user who already asked to play gets the ad as soon as it finishes loading.
            if (showWhenReady) showReward()
        }

        override fun onVideoAdPlayStart() = runOnMain {
            mutableState.update { it.copy(playing = true, adReady = false, loading = false, error = null) }
        }

        override fun onVideoAdClicked() {}

        override fun onVideoRewarded(transId: String?, rewardVerify: HJRewardVerify?) = runOnMain {
            Log.d(TAG, "onVideoRewarded transId=$transId isReward=${rewardVerify?.isReward()} errorCode=${rewardVerify?.errorCode} errorMsg=${rewardVerify?.errorMsg}")
            // Recorded before verification starts, so the close callback does not report the play
            // as incomplete.
            rewardCallbackReceived = true
            handleRewardCallback(transId)
        }

        override fun onVideoAdPlayEnd() {}

        override fun onVideoAdClosed() = runOnMain {
            // Read before the state update, since the flag is the only sign that this play earned
            // a reward.
            val wasComplete = rewardCallbackReceived
            showWhenReady = false
            // The current error is kept when a reward came in or a verification is running;
            // otherwise the close counts as an unfinished watch.
            mutableState.update {
                it.copy(
                    adReady = false,
                    loading = false,
                    playing = false,
                    error = if (wasComplete || it.verifying) it.error else "未完整观看，本次广告不计入进度，请重新观看。"
                )
            }
            // A verification that already ended without an error, while the ad still played, left
            // its preload to this close.
            val verifiedWhilePlaying = wasComplete && !state.value.verifying && state.value.error == null
            // Preloads the next ad after an unfinished watch, or after a verification that ended
            // while playing. finishVerification skips its own preload while playing is true, so
            // the close has to pick it up.
            if ((!wasComplete || verifiedWhilePlaying) && state.value.showUnlockDialog && !state.value.unlocked) {
                // The conditions are checked again after the delay, since the dialog may have
                // closed or a new load or verification may have begun.
                mainHandler.postDelayed({
                    if (
                        state.value.showUnlockDialog &&
                        !state.value.unlocked &&
                        !state.value.isBusy
                    ) {
                        loadReward()
                    }
                }, POST_CLOSE_PRELOAD_DELAY_MILLIS)
            }
        }

        // A failed load also cancels a pending autoplay request, so a later successful load will
        // not play an ad the user never asked for again.
        override fun onVideoAdLoadError(adError: HJAdError?, placementId: String?) = runOnMain {
            showWhenReady = false
            mutableState.update {
                it.copy(loading = false, adReady = false, error = "广告加载失败，请点击重试。")
            }
        }

        override fun onVideoAdPlayError(adError: HJAdError?, placementId: String?) = runOnMain {
            showWhenReady = false
            mutableState.update {
                it.copy(
                    loading = false,
                    playing = false,
                    adReady = false,
                    error = "广告播放失败，请点击重试。"
                )
            }
        }
    }

    /**
     * Registered for the life of the manager so it follows each resumed and destroyed activity.
     */
    init {
        app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    fun initialize() {
        if (started) return
        started = true
        // The config fetch runs on the main dispatcher. Any failure other than cancellation leaves
        // the state loaded but unusable.
        scope.launch {
            try {
                api.fetchAdConfig().let(::applyConfig)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Without a config, mark it loaded and hide the unlock dialog.
                if (!state.value.configLoaded) {
                    mutableState.update {
                        it.copy(
                            configLoaded = true,
                            configUsable = false,
                            error = null
                        )
                    }
                }
            }
        }
    }

    /**
     * activityRef is updated even during playback, but the ad is not rebuilt then, because
     * ensureReward would destroy the ad that is playing.
     */
    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
        if (state.value.playing) {
            Log.d(TAG, "ignore activity resume while reward is playing: ${activity.javaClass.name}")
            return
        }
        if (state.value.showUnlockDialog && sdkInitialized) {
            prepareReward(activity, autoPlay = false)
        }
        // Runs on each attach; recoverRewards limits itself to once per
        // RECENT_SYNC_INTERVAL_MILLIS.
        recoverRewards()
    }

    fun detachActivity(activity: Activity) {
        if (activityRef.get() === activity) activityRef.clear()
        if (rewardActivityRef.get() === activity) {
            // The ad was built with this activity, so it is destroyed along with it and its ready,
            // loading and playing flags are cleared.
            destroyReward()
            mutableState.update { it.copy(adReady = false, loading = false, playing = false) }
        }
    }

    /**
     * Ignored while the dialog is hidden, the day is already unlocked, or the state is busy. If
     * the SDK has failed, this only restarts initialization, and the user must tap again once it
     * is ready.
     */
    fun watchReward(activity: Activity) {
        val current = state.value
        if (!current.showUnlockDialog || current.unlocked || current.isBusy) return
        if (!sdkInitialized) {
            if (sdkInitFailed) {
                retrySdkInitialization()
            } else {
                mutableState.update { it.copy(error = "广告服务正在初始化，请稍候重试。") }
            }
            return
        }
        // Attaching first makes ensureReward build the ad for the activity the user is actually
        // looking at.
        attachActivity(activity)
        prepareReward(activity, autoPlay = true)
    }

    fun dismissCompletedDialog() {
        // Clears justCompleted only after an unlock, so a dismiss before that leaves the state
        // unchanged.
        mutableState.update { current ->
            if (current.unlocked) current.copy(justCompleted = false) else current
        }
    }

    /**
     * Example: dailyRequiredCount 3 with a stored watch date of today and a count of 5 gives
     * watchedCount 3 and unlocked true. A stored date from another day counts as 0 watched.
     */
    private fun applyConfig(next: AdConfig) {
        config = next
        val today = todayKey()
        // The reward server must be configured as well, since progress only moves after server
        // verification.
        val configurationUsable = next.isUsable && appAdApi.isConfigured()
        val watchedCount = if (preferences.adWatchDate() == today) {
            preferences.adWatchCount()
        } else {
            0
        }
        val unlockedToday = configurationUsable && watchedCount >= next.dailyRequiredCount
        if (unlockedToday) preferences.markAdUnlocked(today)
        mutableState.update { current ->
            current.copy(
                configLoaded = true,
                configUsable = configurationUsable,
                requiredCount = if (configurationUsable) next.dailyRequiredCount else 0,
                watchedCount = if (configurationUsable) {
                    watchedCount.coerceAtMost(next.dailyRequiredCount)
                } else {
                    0
                },
                unlocked = unlockedToday || preferences.adUnlockedDate() == today,
                justCompleted = current.justCompleted && unlockedToday,
                error = null
            )
        }
        if (configurationUsable) {
            ensureSdkInitialized(next, resetAttempt = true)
            val activity = activityRef.get()
            if (activity != null && state.value.showUnlockDialog) {
                prepareReward(activity, autoPlay = false)
            }
            // force skips the 15-second limit, so pending rewards are checked as soon as a usable
            // config arrives.
            recoverRewards(force = true)
            return
        }

        // An unusable config tears down any ad and clears every ad-related flag.
        destroyReward()
        mutableState.update {
            it.copy(
                sdkReady = false,
                adReady = false,
                loading = false,
                playing = false
            )
        }
    }

    /**
     * Returns early for a blank app id, or when the same app id has already started successfully.
     * Clearing sdkStartedAppId, as the retry methods do, forces a new start.
     */
    private fun ensureSdkInitialized(adConfig: AdConfig, resetAttempt: Boolean) {
        if (adConfig.appId.isBlank()) return
        if (sdkStartedAppId == adConfig.appId && sdkInitialized) return
        sdkStartedAppId = adConfig.appId
        sdkInitialized = false
        sdkInitFailed = false
        if (resetAttempt) initAttempt = 0

        runCatching {
            with(HJAdsSdk.sharedAds()) {
                setAdult(true)
                setPersonalizedAdvertisingOn(true)
                setDebugEnable(false)
                setWindMillAdInitListener(sdkInitListener)
                // The result comes back later through sdkInitListener. Only an exception thrown
                // right away is handled in onFailure.
                startWithAppId(app, adConfig.appId)
            }
        }.onFailure {
            sdkInitFailed = true
            mutableState.update { it.copy(error = "广告服务初始化失败，请点击重试。") }
        }
        // The watchdog is armed even when the start threw at once.
        scheduleInitWatchdog()
    }

    /**
     * Replaces any earlier watchdog. If the SDK is still not initialized after
     * SDK_INIT_TIMEOUT_MILLIS, it marks the start failed so the next watchReward retries it.
     */
    private fun scheduleInitWatchdog() {
        initWatchdog?.let(mainHandler::removeCallbacks)
        val watchdog = Runnable {
            if (!sdkInitialized) {
                sdkInitFailed = true
                mutableState.update {
                    it.copy(
                        sdkReady = false,
                        error = "广告服务连接超时，请点击重试。"
                    )
                }
            }
        }
        initWatchdog = watchdog
        mainHandler.postDelayed(watchdog, SDK_INIT_TIMEOUT_MILLIS)
    }

    /**
     * A retry the user asked for; the automatic retry count starts again from zero.
     */
    private fun retrySdkInitialization() {
        val currentConfig = config
        if (!currentConfig.isUsable) return
        sdkStartedAppId = null
        ensureSdkInitialized(currentConfig, resetAttempt = true)
    }

    /**
     * An automatic retry that keeps initAttempt, so onInitFailed can stop after MAX_INIT_ATTEMPTS.
     */
    private fun retrySdkAfterFailure() {
        val currentConfig = config
        if (!currentConfig.isUsable) return
        sdkStartedAppId = null
        ensureSdkInitialized(currentConfig, resetAttempt = false)
    }

    /**
     * Builds the ad or reuses it, then shows it if it is ready and play was requested, or starts a
     * load if none is running. An earlier autoplay request survives a later call with autoPlay
     * false, because of the OR.
     */
    private fun prepareReward(activity: Activity, autoPlay: Boolean) {
        if (!config.isUsable) return
        if (state.value.playing) return
        ensureReward(activity)
        showWhenReady = showWhenReady || autoPlay
        val ad = rewardAd ?: return
        // A throw from isReady counts as not ready.
        val ready = runCatching { ad.isReady }.getOrDefault(false)
        if (ready) {
            mutableState.update { it.copy(adReady = true, loading = false, error = null) }
            if (showWhenReady) showReward()
        } else if (!state.value.loading && !state.value.playing) {
            loadReward()
        }
    }

    /**
     * Reuses the ad only when it was built for this same activity; otherwise the old ad is
     * destroyed and a new request is built with the device id and options tagged with the unlock
     * purpose.
     */
    private fun ensureReward(activity: Activity) {
        if (state.value.playing) {
            Log.d(TAG, "skip reward rebuild while reward is playing")
            return
        }
        if (rewardAd != null && rewardActivityRef.get() === activity) return
        destroyReward()
        rewardActivityRef = WeakReference(activity)
        val options = hashMapOf(
            "purpose" to PURPOSE_UNLOCK,
            "app" to "meldatia"
        )
        Log.d(TAG, "reward request userId=${preferences.deviceId} placement=${config.rewardUnitId} options=$options")
        rewardAd = HJAdsSdkReward(
            activity,
            HJRewardAdRequest(config.rewardUnitId, preferences.deviceId, options),
            rewardListener
        )
        // A fresh ad has not loaded anything yet, so stale ready or playing flags are cleared.
        mutableState.update { it.copy(adReady = false, loading = false, playing = false, error = null) }
    }

    /**
     * The load result arrives through rewardListener. Only a synchronous throw is handled here.
     */
    private fun loadReward() {
        val ad = rewardAd ?: return
        mutableState.update { it.copy(loading = true, adReady = false, error = null) }
        runCatching { ad.loadAd() }
            .onFailure {
                showWhenReady = false
                mutableState.update { current ->
                    current.copy(loading = false, adReady = false, error = "广告加载失败，请点击重试。")
                }
            }
    }

    /**
     * An ad that is not ready is reloaded, and the autoplay request is dropped, so the user has to
     * ask again after the load.
     */
    private fun showReward() {
        val ad = rewardAd ?: return
        val ready = runCatching { ad.isReady }.getOrDefault(false)
        if (!ready) {
            showWhenReady = false
            loadReward()
            return
        }
        // Reset right before each show, so the close callback sees only this play's reward.
        rewardCallbackReceived = false
        showWhenReady = false
        // playing is set before show, so activity resumes during playback leave the ad alone.
        mutableState.update { it.copy(playing = true, adReady = false, loading = false, error = null) }
        runCatching { ad.show(hashMapOf()) }
            .onFailure {
                mutableState.update {
                    it.copy(playing = false, adReady = false, loading = false, error = "广告播放失败，请点击重试。")
                }
            }
    }

    private fun destroyReward() {
        // A throw during destroy is ignored; the references and flags are reset in any case.
        runCatching { rewardAd?.destroy() }
        rewardAd = null
        rewardActivityRef.clear()
        showWhenReady = false
        rewardCallbackReceived = false
    }

    private fun handleRewardCallback(transId: String?) {
        // A null or blank transaction id cannot be verified, so the reward is not counted.
        val normalizedTransId = transId?.trim().orEmpty()
        if (normalizedTransId.isBlank()) {
            mutableState.update { it.copy(error = "广告平台未返回有效交易号，本次不计入进度。") }
            return
        }
        val transaction = PendingRewardTransaction(
            transId = normalizedTransId,
            deviceId = preferences.deviceId,
            placementId = config.rewardUnitId,
            createdAtMs = System.currentTimeMillis()
        )
        // Saved before any network call, so a crash or a failed request leaves it for
        // recoverRewards to retry.
        preferences.savePendingRewardTransaction(transaction)
        verifyAndGrant(transaction, reportFirst = true)
    }

    /**
     * Skips transactions already granted and ones already being verified. Otherwise it reports the
     * transaction, polls when the report is not final, then grants, drops or keeps the pending
     * entry.
     */
    private fun verifyAndGrant(
        transaction: PendingRewardTransaction,
        reportFirst: Boolean
    ) {
        if (!appAdApi.isConfigured()) {
            mutableState.update {
                it.copy(error = "广告奖励服务未配置，本次不计入进度。")
            }
            return
        }
        // An id already granted only has its pending copy removed, so it is never counted twice
        // here.
        if (preferences.hasGrantedReward(transaction.transId)) {
            preferences.removePendingRewardTransaction(transaction.transId)
            return
        }
        if (!activeVerificationIds.add(transaction.transId)) return

        mutableState.update { it.copy(verifying = true, loading = false, adReady = false, error = null) }
        scope.launch {
            var shouldLoadNext = false
            try {
                val reported = if (reportFirst) {
                    appAdApi.reportTransaction(transaction)
                } else {
                    null
                }
                // A final answer from the report is used as is. A rejection drops the pending
                // entry, and any other result falls back to polling.
                val finalResult = when {
                    reported?.isGranted == true -> reported
                    reported?.isRejected == true -> {
                        preferences.removePendingRewardTransaction(transaction.transId)
                        mutableState.update {
                            it.copy(error = "奖励未通过服务端核验。")
                        }
                        // Leaving the coroutine early still runs finally, so finishVerification
                        // removes the id.
                        return@launch
                    }
                    else -> pollRewardStatus(transaction)
                }

                when {
                    // Polling ran out without a final answer; the pending entry stays for a later
                    // recoverRewards.
                    finalResult == null -> {
                        mutableState.update {
                            it.copy(error = "奖励正在核验，请稍后自动补领。")
                        }
                    }

                    finalResult.isGranted -> {
                        // shouldLoadNext is true only from grantReward, which returns true when
                        // more ads are still needed.
                        shouldLoadNext = grantReward(transaction.transId, finalResult.purpose)
                    }

                    finalResult.isRejected -> {
                        preferences.removePendingRewardTransaction(transaction.transId)
                        mutableState.update {
                            it.copy(error = "奖励未通过服务端核验。")
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Only a 409 with transaction_identity_mismatch drops the pending entry. Every
                // other failure keeps it for a later retry.
                if (isPermanentlyRejectedVerification(error)) {
                    preferences.removePendingRewardTransaction(transaction.transId)
                }
                mutableState.update { it.copy(error = error.toVerificationMessage()) }
            } finally {
                finishVerification(transaction.transId, shouldLoadNext)
            }
        }
    }

    /**
     * Waits before each query, for six queries spread over 23 seconds of delay (1 + 1.5 + 2.5 + 4
     * + 6 + 8). A query that throws ends polling, and the error reaches verifyAndGrant.
     */
    private suspend fun pollRewardStatus(transaction: PendingRewardTransaction): AppAdRewardResult? {
        for (delayMillis in POLL_DELAYS_MILLIS) {
            delay(delayMillis)
            val result = appAdApi.rewardStatus(
                deviceId = transaction.deviceId,
                provider = transaction.provider,
                transId = transaction.transId
            )
            if (result.isGranted || result.isRejected) return result
        }
        return null
    }

    /**
     * Returns whether another ad should be preloaded. With dailyRequiredCount 3, a granted count
     * of 2 returns true, and a count of 3 unlocks the day and returns false.
     */
    private fun grantReward(transId: String, purpose: String): Boolean {
        // A blank purpose counts as an unlock. Other purposes are dropped from the pending list
        // without counting.
        if (!isUnlockPurpose(purpose)) {
            preferences.removePendingRewardTransaction(transId)
            mutableState.update {
                it.copy(error = "该奖励不属于解锁任务，本次不计入进度。")
            }
            return false
        }

        val today = todayKey()
        val grantedCount = preferences.grantRewardOnce(
            transId = transId,
            date = today,
            requiredCount = config.dailyRequiredCount
        )
        preferences.removePendingRewardTransaction(transId)
        // A null count means grantRewardOnce gave no new total. The state is left as it was, apart
        // from clearing the error.
        if (grantedCount == null) {
            mutableState.update { it.copy(error = null) }
            return true
        }
        val completed = grantedCount >= config.dailyRequiredCount
        mutableState.update {
            it.copy(
                watchedCount = grantedCount,
                unlocked = completed,
                justCompleted = completed,
                error = null
            )
        }
        return !completed
    }

    /**
     * Clears verifying only when no other transaction is still being verified. It preloads the
     * next ad after a delay only when the last verification asked for one and nothing is playing.
     */
    private fun finishVerification(
        transId: String,
        shouldLoadNext: Boolean
    ) {
        activeVerificationIds.remove(transId)
        val remaining = activeVerificationIds.isNotEmpty()
        mutableState.update {
            it.copy(verifying = remaining, loading = false)
        }
        if (
            shouldLoadNext &&
            !remaining &&
            state.value.showUnlockDialog &&
            !state.value.unlocked &&
            !state.value.playing
        ) {
            // The dialog, unlock and busy state are checked again after the delay, since they may
            // change in the meantime.
            mainHandler.postDelayed({
                if (
                    state.value.showUnlockDialog &&
                    !state.value.unlocked &&
                    !state.value.isBusy
                ) {
                    loadReward()
                }
            }, POST_VERIFY_PRELOAD_DELAY_MILLIS)
        }
    }

    /**
     * Re-verifies every pending transaction, then fetches rewards the server recorded since the
     * last sync. Without force it runs at most once per RECENT_SYNC_INTERVAL_MILLIS, counted from
     * the last successful sync.
     */
    private fun recoverRewards(force: Boolean = false) {
        if (!appAdApi.isConfigured() || !state.value.configUsable) return
        val now = System.currentTimeMillis()
        // Only the server fetch is guarded by this flag. The pending re-verification below is
        // guarded per id by activeVerificationIds.
        if (recentSyncInProgress) return
        if (!force && now - preferences.lastRewardSyncMs() < RECENT_SYNC_INTERVAL_MILLIS) return
        recentSyncInProgress = true

        preferences.pendingRewardTransactions().forEach { transaction ->
            verifyAndGrant(transaction, reportFirst = true)
        }

        scope.launch {
            try {
                val lastSync = preferences.lastRewardSyncMs()
                // Example: with no earlier sync, the window starts 7 days back. If the last sync
                // was 60 s ago, it starts 6 minutes back, the extra 5 minutes of overlap going
                // beyond that sync time.
                val fromMillis = max(
                    now - RECENT_REWARD_WINDOW_MILLIS,
                    if (lastSync > 0L) {
                        lastSync - RECENT_SYNC_OVERLAP_MILLIS
                    } else {
                        0L
                    }
                )
                val rewards = appAdApi.recentRewards(
                    deviceId = preferences.deviceId,
                    provider = PROVIDER_HJ,
                    fromMillis = fromMillis
                )
                rewards.forEach { reward ->
                    if (!isUnlockPurpose(reward.purpose)) return@forEach
                    // A server reward is counted through grantReward, and its return value is not
                    // used here, so no preload follows a synced reward.
                    grantReward(reward.transId, reward.purpose)
                }
                // Saved only on success, so after a failure the 15-second limit does not delay the
                // next attempt.
                preferences.saveLastRewardSyncMs(now)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Sync failures are ignored.
            } finally {
                recentSyncInProgress = false
            }
        }
    }

    private fun isUnlockPurpose(purpose: String): Boolean =
        purpose.isBlank() || purpose.equals(PURPOSE_UNLOCK, ignoreCase = true)

    /**
     * The only error treated as final; every other verification error leaves the transaction
     * pending.
     */
    private fun isPermanentlyRejectedVerification(error: Throwable): Boolean =
        error is AppAdApiException &&
            error.statusCode == HttpURLConnection.HTTP_CONFLICT &&
            error.code == "transaction_identity_mismatch"

    /**
     * The order matters: a 401 maps to the auth message whatever its code, known codes come next,
     * and then the exception's own message if it has one.
     */
    private fun Throwable.toVerificationMessage(): String =
        when {
            this !is AppAdApiException -> "奖励核验失败，请检查网络后重试。"
            statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> "广告奖励服务鉴权失败，请检查应用配置。"
            code == "placement_not_configured" -> "广告位未在奖励服务中配置。"
            code == "transaction_identity_mismatch" -> "奖励归属校验失败，本次不计入进度。"
            !message.isNullOrBlank() -> message!!
            else -> "奖励核验失败，请稍后重试。"
        }

    /**
     * Inline with crossinline because the block may also run inside a lambda posted to
     * mainHandler.
     */
    private inline fun runOnMain(crossinline block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private companion object {
        const val TAG = "MeldatiaAd"
        const val PROVIDER_HJ = "hj"
        const val PURPOSE_UNLOCK = "unlock"
        // The number of automatic restarts after a failure, not counting the first start.
        const val MAX_INIT_ATTEMPTS = 2
        const val INIT_RETRY_DELAY_MILLIS = 3_000L
        const val SDK_INIT_TIMEOUT_MILLIS = 12_000L
        const val POST_CLOSE_PRELOAD_DELAY_MILLIS = 350L
        const val POST_VERIFY_PRELOAD_DELAY_MILLIS = 350L
        // The minimum gap between unforced reward syncs.
        const val RECENT_SYNC_INTERVAL_MILLIS = 15_000L
        // The overlap each sync window keeps with the previous one, and the furthest back a sync
        // may reach.
        const val RECENT_SYNC_OVERLAP_MILLIS = 5 * 60_000L
        const val RECENT_REWARD_WINDOW_MILLIS = 7 * 24 * 60 * 60_000L
        val POLL_DELAYS_MILLIS = longArrayOf(
            1_000L,
            1_500L,
            2_500L,
            4_000L,
            6_000L,
            8_000L
        )
    }
}
