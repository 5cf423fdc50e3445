/*
 * Requests a mix of runtime permissions and settings-screen permissions (overlay, usage access,
 * storage and all-files) for one activity and reports one combined result. request first shows the
 * system dialog for any runtime permissions still missing, then walks the special ones in order,
 * opening each settings screen and checking on return from either the result callback or onResume.
 * Only one request is held at a time in pending, and finish clears it and calls its callback. The
 * launchers are registered when the controller is built, which the activity result API only allows
 * before the activity is started.
 */
package com.garvidex.plugin.framework.api

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class PluginPermissionController(private val activity: ComponentActivity) {
    /**
     * The four special keys are plain strings; the rest are platform permission names, and any
     * other runtime permission string may be passed as is.
     */
    companion object {
        const val OVERLAY = "overlay"
        const val USAGE_STATS = "usage_stats"
        const val STORAGE = "storage"
        const val ALL_FILES = "all_files"
        const val MICROPHONE = Manifest.permission.RECORD_AUDIO
        const val CAMERA = Manifest.permission.CAMERA
        const val LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
        const val CONTACTS = Manifest.permission.READ_CONTACTS
    }

    /**
     * The one request in progress, or null when idle.
     */
    private var pending: PendingRequest? = null
    private val runtimeLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val current = pending ?: return@registerForActivityResult
            // A runtime permission counts as denied only if the dialog did not report true and a
            // fresh check also fails; one denial ends the whole request before any settings screen
            // is shown.
            val runtimeDenied = current.runtimePermissions.any { result[it] != true && !isGranted(it) }
            if (runtimeDenied) {
                finish(current, granted = false)
            } else {
                launchNextSpecial(current)
            }
        }
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored; the grant is read again from the system.
            pending?.let(::checkSpecialResult)
        }

    init {
        // A settings screen counts as left only once the activity has paused after its launch.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) pending?.pausedSinceLaunch = true
        })
    }

    fun has(permission: String): Boolean = isGranted(permission)

    fun request(permissions: Collection<String>, callback: (PluginPermissionResult) -> Unit) {
        // A second call while one is pending is dropped, and its callback is never called.
        if (pending != null) return
        // Example: [" overlay", "overlay", " "] becomes ["overlay"]; a list with nothing left
        // reports granted with no states.
        val normalized = permissions.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (normalized.isEmpty()) {
            callback(PluginPermissionResult(granted = true, states = emptyMap()))
            return
        }
        val request = PendingRequest(
            permissions = normalized,
            callback = callback,
        )
        pending = request
        // Already-held runtime permissions are skipped; if none remain, the dialog is never shown.
        // Below Android R, STORAGE is asked for as WRITE_EXTERNAL_STORAGE.
        request.runtimePermissions = normalized.map {
            if (it == STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) Manifest.permission.WRITE_EXTERNAL_STORAGE else it
        }.filter { isRuntimePermission(it) && !isGranted(it) }
        if (request.runtimePermissions.isNotEmpty()) {
            runtimeLauncher.launch(request.runtimePermissions.toTypedArray())
        } else {
            launchNextSpecial(request)
        }
    }

    fun onResume() {
        // Covers a return from settings without a result callback; awaitingSpecial stops a double
        // check when both fire, and pausedSinceLaunch skips the resume that follows a launch from
        // a result callback, before the screen has shown.
        pending?.takeIf { it.awaitingSpecial && it.pausedSinceLaunch }?.let(::checkSpecialResult)
    }

    /**
     * Drops the request without calling its callback; a later launcher result then finds no
     * pending request and is ignored.
     */
    fun clear() {
        pending = null
    }

    private fun launchNextSpecial(request: PendingRequest) {
        // Special keys are tried in the order given and already-held ones are skipped; once none
        // remain, the request finishes as granted.
        val next = request.specialPermissions.firstOrNull { !isGranted(it) }
        if (next == null) {
            finish(request, granted = true)
            return
        }
        request.awaitingSpecial = true
        // Reset so onResume ignores resumes until the new settings screen has actually paused this
        // activity.
        request.pausedSinceLaunch = false
        request.currentSpecial = next
        val intent = when (next) {
            USAGE_STATS -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            // Below Android R there is no all-files screen, so ALL_FILES fails at once (STORAGE was
            // asked for in the runtime dialog).
            ALL_FILES, STORAGE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${activity.packageName}"),
                )
            } else {
                null
            }
            OVERLAY -> Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}"),
            )
            else -> null
        }
        // With no screen to open, the request ends as denied.
        if (intent == null) {
            finish(request, granted = false)
            return
        }
        // A launch that throws, for example when no activity handles the settings intent, ends the
        // request as denied.
        runCatching { settingsLauncher.launch(intent) }
            .onFailure { finish(request, granted = false) }
    }

    private fun checkSpecialResult(request: PendingRequest) {
        // Cleared first so onResume does not check the same return a second time.
        request.awaitingSpecial = false
        // Only the screen just shown is checked: granting it moves on to the next one, and denying
        // it ends the whole request.
        if (request.currentSpecial != null && isGranted(request.currentSpecial!!)) {
            launchNextSpecial(request)
        } else {
            finish(request, granted = false)
        }
    }

    private fun finish(request: PendingRequest, granted: Boolean) {
        // The identity check makes finish do nothing for a request that was cleared or replaced,
        // so each callback fires at most once.
        if (pending !== request) return
        pending = null
        request.callback(
            PluginPermissionResult(
                granted = granted && request.permissions.all { isGranted(it) },
                states = request.permissions.associateWith(::isGranted),
            )
        )
    }

    private fun isGranted(permission: String): Boolean {
        return when (permission) {
            // From R on, both keys mean all-files access, and a check that throws counts as not
            // granted; below R, both map to the WRITE_EXTERNAL_STORAGE check.
            STORAGE, ALL_FILES -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
                } else {
                    isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            OVERLAY -> Settings.canDrawOverlays(activity)
            USAGE_STATS -> hasUsageAccess()
            else -> ContextCompat.checkSelfPermission(activity, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
        }
    }

    private fun hasUsageAccess(): Boolean {
        // A missing AppOps service counts as no access, and only MODE_ALLOWED counts as granted,
        // so MODE_DEFAULT is treated as denied.
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            activity.packageName,
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun isRuntimePermission(permission: String): Boolean {
        // Anything outside the four special keys is treated as a runtime permission and sent to
        // the system dialog.
        return permission !in setOf(OVERLAY, USAGE_STATS, ALL_FILES, STORAGE)
    }

    /**
     * Mutable state of one request, shared by both launchers, the lifecycle observer and onResume.
     */
    private class PendingRequest(
        val permissions: List<String>,
        val callback: (PluginPermissionResult) -> Unit,
        var runtimePermissions: List<String> = emptyList(),
        var specialPermissions: List<String> = permissions.filter {
            /**
             * STORAGE is listed on every version; below R, once the runtime dialog has granted it,
             * launchNextSpecial finds it held and skips it.
             */
            it in setOf(OVERLAY, USAGE_STATS, ALL_FILES, STORAGE)
        },
        var awaitingSpecial: Boolean = false,
        var pausedSinceLaunch: Boolean = false,
        var currentSpecial: String? = null,
    )
}
