/*
 * Tests how BasePluginActivity routes plugin permission requests through a host ComponentActivity
 * under Robolectric. A permission already held is answered without a dialog, a denied dialog
 * answer is reported as not granted, and a plugin activity that was never attached reports every
 * permission as denied. The second test covers the STORAGE entry: after the runtime dialog, the
 * controller opens the all-files-access settings screen and reports only after that screen returns
 * and the plugin is resumed. Every callback appends to one list, so both the order and the content
 * of the results can be compared at the end.
 */
package com.garvidex.plugin.framework.api

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvidex.plugin.framework.activity.BasePluginActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PluginPermissionControllerTest {
    @Test
    fun requestAnswersGrantedDeniedAndDeniedWithoutController() {
        // CAMERA is granted up front so the first request can be answered without any dialog.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(CAMERA)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        val activity = controller.get()
        // The launchers must be registered before the activity is started.
        val plugin = BasePluginActivity().apply { attach(activity) }
        // setup drives the host through create, start and resume, after attach has registered the
        // launchers.
        controller.setup()
        val results = mutableListOf<PluginPermissionResult>()

        // CAMERA is already held, so this callback is expected to fire at once.
        plugin.requestPluginPermissions(listOf(CAMERA)) { results += it }
        // RECORD_AUDIO is not held, so this request goes to the system dialog and waits there.
        plugin.requestPluginPermissions(listOf(RECORD_AUDIO)) { results += it }
        // Answer the system dialog as denied.
        val asked = shadowOf(activity).lastRequestedPermission
        // The last system request carries only RECORD_AUDIO, so the held CAMERA is not asked for
        // again.
        assertArrayEquals(arrayOf(RECORD_AUDIO), asked.requestedPermissions)
        // Delivering the denial to the host completes the pending RECORD_AUDIO request from above.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        // Never attached: no controller, so everything is denied, even the held CAMERA.
        BasePluginActivity().requestPluginPermissions(listOf(CAMERA, RECORD_AUDIO)) { results += it }

        // Expected order: the immediate CAMERA answer, then the denied dialog answer, then the
        // unattached request, whose states map lists both permissions as false.
        assertEquals(
            listOf(
                PluginPermissionResult(granted = true, states = mapOf(CAMERA to true)),
                PluginPermissionResult(granted = false, states = mapOf(RECORD_AUDIO to false)),
                PluginPermissionResult(granted = false, states = mapOf(CAMERA to false, RECORD_AUDIO to false)),
            ),
            results,
        )
    }

    @Test
    fun storageAfterTheRuntimeDialogWaitsForItsSettingsScreen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        val activity = controller.get()
        val plugin = BasePluginActivity().apply { attach(activity) }
        controller.setup()
        val results = mutableListOf<PluginPermissionResult>()
        // A mixed request: RECORD_AUDIO goes through the runtime dialog, STORAGE through its own
        // settings screen afterwards.
        plugin.requestPluginPermissions(listOf(RECORD_AUDIO, PluginPermissionController.STORAGE)) { results += it }

        // The system dialog answers granted while the host is paused; the host then resumes.
        controller.pause()
        val asked = shadowOf(activity).lastRequestedPermission
        // Granting in the shadow application keeps the live permission state in line with the
        // dialog answer delivered next.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        controller.resume()
        // The plugin's onResume is called by hand after the host resumes; this is the point where
        // the pending request is expected to move on.
        plugin.onResume()
        // No callback yet: STORAGE is still unanswered, so nothing may be reported part-way.
        assertEquals("still waiting for the settings screen", emptyList<PluginPermissionResult>(), results)
        // The next step must be an activity started for a result with the all-files-access
        // settings action.
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.action)

        // Back from the screen, the live state decides (Robolectric can't report all-files access as held).
        controller.pause()
        // RESULT_CANCELED is delivered, yet the reported states come from the live permission
        // check, not from this result code.
        shadowOf(activity).receiveResult(screen.intent, RESULT_CANCELED, null)
        controller.resume()
        plugin.onResume()
        // granted is false because one entry is false: RECORD_AUDIO true and STORAGE false give
        // false overall.
        assertEquals(
            listOf(PluginPermissionResult(granted = false, states = mapOf(RECORD_AUDIO to true, PluginPermissionController.STORAGE to false))),
            results,
        )
    }
}
