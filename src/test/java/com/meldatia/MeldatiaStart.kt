package com.meldatia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvidex.plugin.framework.activity.ProxyActivity
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README start: the backend stand-in on 127.0.0.1 with its sample data, then the app as Android
 * starts it (Application, then MainActivity). Prints what the screen shows and writes
 * target/screenshots/start.png. Optional: -Dstart.steps="安装#0;打开" taps texts in order (#n picks
 * the n-th match; a step "=slug key=value ..." edits that catalog entry instead);
 * -Dstart.reward=true also points the app at the stand-in's reward service.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MeldatiaStart {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reward properties are set only when -Dstart.reward=true is given.
            val stub = TestBackend.start(reward = System.getProperty("start.reward") == "true")
            println("backend stand-in: ${stub.baseUrl()}")
        }
    }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val seen = mutableSetOf<String>()

    @Test
    fun start() {
        // settle is used rather than waitUntil because it also prints every text as it first
        // appears.
        settle(4_000)
        printScreen("home")
        // A missing or empty property means no steps, and blank entries between semicolons are
        // skipped.
        for (step in System.getProperty("start.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (step.startsWith("=")) {
                editCatalog(step.removePrefix("="))
                continue
            }
            val text = step.substringBefore('#')
            // Without a '#' the index is 0, the first match. For example, "安装#1" taps the second
            // one.
            val index = step.substringAfter('#', "0").toInt()
            println("> tap \"$text\" #$index")
            val node = composeRule.onAllNodesWithText(text)[index]
            runCatching { node.performScrollTo() } // only nodes in a scrolling list need it
            node.performClick()
            settle(4_000)
            // An install may have replaced a plugin APK in place, so Robolectric's cached parse is
            // dropped.
            TestBackend.forgetParsedPluginApks()
            // Robolectric records started activities without running them. A ProxyActivity is
            // therefore built by hand so the plugin screen shows.
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            if (started?.component?.className == ProxyActivity::class.java.name) {
                Robolectric.buildActivity(ProxyActivity::class.java, started).setup()
                settle(2_000)
            }
            printScreen("after tap \"$text\"")
        }
        screenshot(File("target/screenshots/start.png"))
    }

    /** "=slug key=value ..." edits that catalog entry of the served data (numbers stay numbers). */
    private fun editCatalog(spec: String) {
        // For example, "sample version_code=2 file=sample-v2.apk" gives the slug "sample" followed
        // by two key=value parts.
        val parts = spec.trim().split(Regex("\\s+"))
        println("> catalog: $spec")
        TestBackend.editPlugin(parts[0]) { entry ->
            parts.drop(1).map { it.split('=', limit = 2) }.forEach { (key, value) -> entry.put(key, value.toIntOrNull() ?: value) }
        }
    }

    /** Lets IO, the main looper and Compose run for a while, printing texts as they first appear. */
    private fun settle(millis: Long) {
        // The deadline is wall time. Each pass advances the looper clock by 100 ms but sleeps only
        // 50 ms, so delayed posts fire faster than real time.
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            texts().filter { seen.add(it) }.forEach { println("  + $it") }
            // The sleep gives IO threads real time to run between passes.
            Thread.sleep(50)
        }
    }

    private fun texts(): List<String> =
        composeRule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    private fun printScreen(title: String) {
        println("== screen ($title) ==")
        texts().forEach { println("  $it") }
    }

    /** Draws every window (the activity, then dialogs centred over it) into one PNG. */
    private fun screenshot(out: File) {
        val global = WindowManagerGlobal.getInstance()
        // Roots of zero width are not laid out and are skipped. The first remaining root is drawn
        // as the activity.
        val roots: List<View> = global.viewRootNames.map { global.getRootView(it) }.filter { it.width > 0 }
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        base.draw(canvas)
        for (dialog in roots.drop(1)) {
            // Each dialog dims everything drawn before it by 100 of 255 alpha.
            canvas.drawColor(Color.argb(100, 0, 0, 0))
            canvas.save()
            // This centres the dialog. With w360dp at xhdpi the base is 720 px wide, so a 600 px
            // dialog is offset 60 px.
            canvas.translate((base.width - dialog.width) / 2f, (base.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        // The path is relative, so target/screenshots is created under the working directory.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} (${roots.size} window(s))")
    }
}
