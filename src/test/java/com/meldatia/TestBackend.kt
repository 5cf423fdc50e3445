package com.meldatia

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.garvidex.plugin.framework.PluginManager
import com.meldatia.stub.BackendStub
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in (stubs/backend) started in-process on a free 127.0.0.1 port, serving a
 * copy of stubs/data (tests may edit it) and the sample plugin APKs the build wrote to
 * target/plugins. Call [start] before the application is created (in @BeforeClass).
 */
object TestBackend {
    /**
     * One temp directory is made per JVM and shared by every test class in the process.
     */
    val dataDir: File = Files.createTempDirectory("meldatia-data").toFile()
    private var stub: BackendStub? = null

    fun start(reward: Boolean = false): BackendStub {
        // The stub is started once per process on port 0, a free port, and later calls reuse it.
        // The data and properties are still reset on each call.
        val running = stub ?: BackendStub(dataDir.toPath(), File("target/plugins").toPath()).start(0).also { stub = it }
        // Each start restores data that an earlier test class may have edited.
        resetData()
        // These properties must be in place before the application is created.
        System.setProperty("meldatia.backend.url", running.baseUrl())
        if (reward) {
            System.setProperty("meldatia.reward.url", running.baseUrl())
            System.setProperty("meldatia.reward.appKey", "demo-key")
        } else {
            System.clearProperty("meldatia.reward.url")
            System.clearProperty("meldatia.reward.appKey")
        }
        return running
    }

    fun resetData() {
        // overwrite replaces edited files, but files that are not in stubs/data stay in dataDir.
        File("stubs/data").copyRecursively(dataDir, overwrite = true)
    }

    /** Edits one catalog entry (by slug) of the served plugins.json. */
    fun editPlugin(slug: String, edit: (org.json.JSONObject) -> Unit) {
        val file = File(dataDir, "plugins.json")
        val json = org.json.JSONObject(file.readText())
        val list = json.getJSONArray("list")
        // Every entry with that slug is edited. An unknown slug changes nothing, and an entry
        // without "slug" makes getString throw.
        for (i in 0 until list.length()) list.getJSONObject(i).takeIf { it.getString("slug") == slug }?.let(edit)
        file.writeText(json.toString())
    }

    /** The plugin framework is a process-wide object: forget what an earlier test installed. */
    fun forgetPlugins() {
        PluginManager.getInstalledPlugins().keys.forEach { PluginManager.uninstall(it) }
    }

    /**
     * Robolectric (not Android) caches parsed APKs by path, so a plugin replaced in place at
     * hot-plugins/<pkg>/plugin.apk reads back as the old version until these entries are dropped.
     */
    fun forgetParsedPluginApks() {
        val field = Class.forName("org.robolectric.res.android.ApkAssetsCache").getDeclaredField("cachedApkAssetsPtrs")
        field.isAccessible = true
        synchronized(field.get(null)) {
            (field.get(null) as MutableMap<*, *>).keys.removeIf { it.toString().contains("/hot-plugins/") }
        }
    }

    /**
     * Idles the main looper, advancing its clock for delayed posts, until [done] or the timeout,
     * for work that hops to IO and back.
     */
    fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        // done is checked first, so a condition that is already true returns at once without
        // idling.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // It is checked again so that a condition met on the last pass still returns true.
        return done()
    }
}

fun ComposeTestRule.waitForText(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits for a snackbar message with the Compose clock held, so the message can't come and go
 * within one idle; the clock runs freely again afterwards.
 */
fun ComposeTestRule.waitForMessage(text: String) {
    mainClock.autoAdvance = false
    try {
        waitUntil(15_000) {
            // Each poll advances exactly one frame, so the message's own timeout runs only as fast
            // as the polling.
            mainClock.advanceTimeByFrame()
            onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }
    } finally {
        // The clock is restored even when waitUntil times out, so later waits are not frozen.
        mainClock.autoAdvance = true
    }
}
