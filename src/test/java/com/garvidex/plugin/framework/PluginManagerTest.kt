/*
 * Tests the process-wide PluginManager under Robolectric. It covers installing the sample APK from
 * a stream or a path, finding classes in one plugin, across all plugins and in the host,
 * installing over files left unpacked, and putting the host class loader back into the app's
 * LoadedApk. Each test first uninstalls every plugin an earlier test registered, because the
 * manager's registry is static and shared by the whole test process. Private fields are read and
 * written through ReflectUtils to imitate a restart or a swapped class loader.
 */
package com.garvidex.plugin.framework

import android.app.ActivityThread
import android.app.Application
import android.util.ArrayMap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvidex.plugin.framework.util.ReflectUtils
import com.meldatia.MainActivity
import com.meldatia.TestBackend
import com.meldatia.sample.SampleActivity
import java.io.File
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PluginManagerTest {
    /**
     * A getter, so the application context is looked up at each use rather than captured when the
     * test instance is built.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val sample = "com.meldatia.sample"
    private val sampleActivity = SampleActivity::class.java.name

    /**
     * Runs before every test, so the registry starts empty; the single-entry check on
     * getInstalledPlugins below depends on it.
     */
    @Before
    fun forgetPlugins() = TestBackend.forgetPlugins()

    @Test
    fun installFromStreamThenFindClassesInPluginsAndHost() {
        // use closes the stream once install returns; the APK comes from the build output under
        // target/plugins.
        val info = File("target/plugins/sample-v1.apk").inputStream().use { PluginManager.install(app, it) }
        assertEquals(listOf(sample, "1.0", sampleActivity), listOf(info.packageName, info.versionName, info.launchClassName))
        // The registry must hold exactly this one plugin, equal to the info install returned.
        assertEquals(listOf(info), PluginManager.getInstalledPlugins().values.toList())

        assertEquals(SampleActivity::class.java, PluginManager.findClassFromPlugin(sample, sampleActivity))
        // An unknown class in a known plugin gives null, not an exception.
        assertNull(PluginManager.findClassFromPlugin(sample, "$sample.Missing"))
        // An unknown package also gives null.
        assertNull(PluginManager.findClassFromPlugin("com.example.unknown", sampleActivity))
        assertEquals(SampleActivity::class.java, PluginManager.findClassFromPlugins(sampleActivity))
        assertEquals(MainActivity::class.java, PluginManager.findClassFromHost(MainActivity::class.java.name))
        assertNull(PluginManager.findClassFromHost("com.meldatia.Missing"))
        // A package name that climbs out of its directory is rejected before anything is removed.
        assertThrows(IllegalArgumentException::class.java) { PluginManager.uninstall("../evil") }
    }

    @Test
    fun installAfterARestartUnpacksTheNewerApkOverTheOldFiles() {
        // Installs v1 by path so its files are unpacked on disk before the registry is cleared.
        PluginManager.install(app, "target/plugins/sample-v1.apk")
        // A restart: the files stay unpacked, the in-memory registry is empty.
        (ReflectUtils.readField(PluginManager::class.java, null, "installedPlugins") as MutableMap<*, *>).clear()

        val info = PluginManager.install(app, "target/plugins/sample-v2.apk")
        // Runs after the v2 install and before its version code is read, so the replaced APK is
        // not read back from the parse cache.
        TestBackend.forgetParsedPluginApks()
        assertEquals("1.1", info.versionName)
        // The version code is read for the package through the context; the v2 APK is expected to
        // report 2.
        assertEquals(2, PluginManager.getInstalledVersionCode(app, sample))
    }

    @Test
    fun recoverHostClassLoaderPutsItBackIntoTheLoadedApk() {
        @Suppress("UNCHECKED_CAST")
        val packages = ReflectUtils.readField(ActivityThread::class.java, ActivityThread.currentActivityThread(), "mPackages")
            as ArrayMap<String, WeakReference<Any>>
        // Under Robolectric, ActivityThread.mPackages holds the app's LoadedApk, as on a device.
        val loadedApk = packages[app.packageName]!!.get()!!
        // Puts a foreign loader into the LoadedApk, so recovery has something to undo.
        ReflectUtils.writeField(loadedApk.javaClass, loadedApk, "mClassLoader", ClassLoader.getPlatformClassLoader())

        PluginManager.recoverHostClassLoader()

        // assertSame checks identity: the LoadedApk must hold the manager's own hostClassLoader
        // object, not an equal copy.
        assertSame(PluginManager.hostClassLoader, ReflectUtils.readField(loadedApk.javaClass, loadedApk, "mClassLoader"))
    }
}
