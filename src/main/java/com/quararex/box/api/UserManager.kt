/*
 * Keeps process-wide session and theme state in one SharedPreferences file, and sends the user
 * back to the host app's login or profile screen. Call initialize first: before it, every getter
 * returns its default and isDarkTheme returns false. A change to the dark mode or follow system
 * keys increments themeRevision, so collectors can reapply the theme. Navigation either leaves a
 * HostNavigationRequest for a host activity below to take with consumePendingHostRequest, or, when
 * the caller is the task root, launches the host with a destination extra and an optional message.
 */
package com.quararex.box.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UserManager {

    const val PREFERENCES_NAME = "host_session"
    const val MESSAGE_INSUFFICIENT_POINTS = "积分不足，请先获取积分"
    const val HOST_DESTINATION_LOGIN = "login"
    const val HOST_DESTINATION_PROFILE = "profile"
    const val EXTRA_OPEN_LOGIN = "host.open_login"
    const val EXTRA_OPEN_PROFILE = "host.open_profile"
    const val EXTRA_HOST_MESSAGE = "host.host_message"

    private const val TAG = "UserManager"
    private const val TOKEN_KEY = "token"
    private const val ID_KEY = "id"
    private const val USERNAME_KEY = "username"
    private const val EMAIL_KEY = "email"
    private const val POINTS_KEY = "points"
    private const val API_BASE_URL_KEY = "api_base_url"
    private const val DARK_MODE_KEY = "dark_mode"
    private const val FOLLOW_SYSTEM_KEY = "follow_system"
    /**
     * Meta-data name looked up in the application's manifest to find the activity class when no
     * launch intent can be used.
     */
    private const val HOST_MAIN_ACTIVITY_KEY = "GARVIDEX_HOST_MAIN_ACTIVITY"

    @Volatile
    private var applicationContext: Context? = null

    @Volatile
    private var pendingHostRequest: HostNavigationRequest? = null

    /**
     * Replaced on each initialize, and the change listener moves with it.
     */
    private var preferences: SharedPreferences? = null
    private val _themeRevision = MutableStateFlow(0L)

    @JvmStatic
    val themeRevision: StateFlow<Long> = _themeRevision.asStateFlow()

    /**
     * Held in a field so the same instance can be unregistered when initialize binds another file.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == DARK_MODE_KEY || key == FOLLOW_SYSTEM_KEY) {
            // Only the change matters, not the number: for example 0 becomes 1 on initialize, then
            // 2 when follow_system is written.
            _themeRevision.value = _themeRevision.value + 1
        }
    }

    data class HostNavigationRequest(
        val destination: String,
        val message: String? = null
    )

    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, preferencesName: String = PREFERENCES_NAME) {
        val appContext = context.applicationContext
        applicationContext = appContext
        /**
         * Unregistering first means repeated initialize calls never leave the listener on an old
         * file or register it twice.
         */
        preferences?.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        preferences = appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        preferences?.registerOnSharedPreferenceChangeListener(preferenceListener)
        /**
         * Forces collectors to re-read the theme from the newly bound file even though no key
         * changed.
         */
        _themeRevision.value = _themeRevision.value + 1
    }

    @JvmStatic
    fun isLoggedIn(): Boolean = !getUserToken().isNullOrBlank()

    @JvmStatic
    fun getUserToken(): String? = sessionPrefs()?.getString(TOKEN_KEY, null)?.takeIf { it.isNotBlank() }

    @JvmStatic
    fun getUserId(): Long = sessionPrefs()?.getLong(ID_KEY, 0L) ?: 0L

    @JvmStatic
    fun getUsername(): String = sessionPrefs()?.getString(USERNAME_KEY, "") ?: ""

    @JvmStatic
    fun getEmail(): String = sessionPrefs()?.getString(EMAIL_KEY, "") ?: ""

    @JvmStatic
    fun getPoints(): Int = sessionPrefs()?.getInt(POINTS_KEY, 0) ?: 0

    @JvmStatic
    fun getApiBaseUrl(): String = sessionPrefs()
        ?.getString(API_BASE_URL_KEY, "")
        ?.trim()
        ?.trimEnd('/')
        .orEmpty()

    /**
     * An unset key reads as true before and after initialize, so a fresh install follows the
     * system theme.
     */
    @JvmStatic
    fun isFollowingSystemTheme(): Boolean = sessionPrefs()?.getBoolean(FOLLOW_SYSTEM_KEY, true) ?: true

    @JvmStatic
    fun isDarkTheme(): Boolean {
        // Without initialize there is no context whose configuration can be read, so light is
        // assumed.
        val context = applicationContext ?: return false
        if (isFollowingSystemTheme()) {
            // The mask keeps only the night bits of uiMode, so UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED both count as light.
            val systemNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return systemNightMode == Configuration.UI_MODE_NIGHT_YES
        }
        // An unset dark mode key reads as dark.
        return sessionPrefs()?.getBoolean(DARK_MODE_KEY, true) ?: true
    }

    @JvmStatic
    fun toLogin(activity: Activity) {
        returnToHost(activity, HOST_DESTINATION_LOGIN, EXTRA_OPEN_LOGIN, message = null)
    }

    @JvmStatic
    fun toProfile(activity: Activity) {
        // Opening the profile always carries the insufficient points message for the host to show.
        returnToHost(activity, HOST_DESTINATION_PROFILE, EXTRA_OPEN_PROFILE, MESSAGE_INSUFFICIENT_POINTS)
    }

    @JvmStatic
    fun consumePendingHostRequest(): HostNavigationRequest? {
        // Reading and clearing under one lock hands each request out once; a second call returns
        // null.
        return synchronized(this) {
            pendingHostRequest.also { pendingHostRequest = null }
        }
    }

    private fun returnToHost(
        activity: Activity,
        destination: String,
        destinationExtra: String,
        message: String?
    ) {
        val request = HostNavigationRequest(destination, message)
        Log.d(
            TAG,
            "host_navigation_request destination=$destination task_root=${activity.isTaskRoot}"
        )

        // Not the task root: the host is below us, so leave the request for it and just finish.
        if (!activity.isTaskRoot) {
            // The request waits here until the host calls consumePendingHostRequest, and a later
            // request overwrites it.
            pendingHostRequest = request
            activity.finish()
            return
        }

        // Clears any stale request, since here the destination travels in the intent extras
        // instead.
        pendingHostRequest = null
        launchHost(activity, destinationExtra, message)
    }

    private fun launchHost(
        activity: Activity,
        destinationExtra: String,
        message: String?
    ) {
        val context = applicationContext ?: activity.applicationContext
        val packageName = context.packageName
        // If no launch intent exists or the lookup throws, an explicit intent targets the class
        // from resolveHostActivityClass.
        val launchIntent = runCatching {
            activity.packageManager.getLaunchIntentForPackage(packageName)
        }.getOrNull() ?: Intent().setClassName(packageName, resolveHostActivityClass(context, packageName))

        // CLEAR_TOP with SINGLE_TOP reuses a running host activity, which then gets the new extras
        // through onNewIntent, for example host.open_login=true.
        launchIntent
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra(destinationExtra, true)
            .also { intent ->
                if (!message.isNullOrBlank()) {
                    intent.putExtra(EXTRA_HOST_MESSAGE, message)
                }
            }

        // The activity finishes only after startActivity succeeds; on failure it stays open and
        // the error is logged.
        runCatching {
            activity.startActivity(launchIntent)
            activity.finish()
        }.onFailure { throwable ->
            Log.e(TAG, "host_navigation_failed destination=$destinationExtra", throwable)
        }
    }

    /**
     * Falls back to "<hostPackage>.MainActivity" when the meta-data lookup fails, the key is
     * missing, or its value is blank.
     */
    private fun resolveHostActivityClass(context: Context, hostPackage: String): String {
        val metadata = runCatching {
            context.packageManager.getApplicationInfo(
                hostPackage,
                PackageManager.GET_META_DATA
            ).metaData
        }.getOrNull()

        return metadata
            ?.getString(HOST_MAIN_ACTIVITY_KEY)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "$hostPackage.MainActivity"
    }

    private fun sessionPrefs(): SharedPreferences? = preferences
}
