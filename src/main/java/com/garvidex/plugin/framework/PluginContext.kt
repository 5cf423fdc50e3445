/*
 * Builds a Context for the APK at pluginDir/plugin.apk on top of the host context. The init block
 * runs in a fixed order: an asset manager over the host and plugin APKs, Resources from those
 * assets, a theme from those Resources, and finally a class loader for the plugin's dex code with
 * native libraries from lib/<abi>. The overrides hand back these objects, so resources, assets,
 * theme and classes come from the plugin. The application context and application info still come
 * from the host. Any failure during construction is rethrown as an IOException that names the APK
 * path.
 */
package com.garvidex.plugin.framework

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import dalvik.system.DexClassLoader
import dalvik.system.InMemoryDexClassLoader
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.jar.JarFile

class PluginContext(
    val hostContext: Context,
    val pluginDir: File,
    parentClassLoader: ClassLoader
) : ContextWrapper(hostContext) {

    companion object {
        private const val TAG = "PluginManager"
    }

    /**
     * This is the device's most preferred ABI, or "arm64-v8a" if the list is empty. It picks the
     * native library folder, e.g. pluginDir/lib/arm64-v8a.
     */
    private val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
    /**
     * These four are assigned only in init, each built from the one before it.
     */
    private lateinit var assets: AssetManager
    private lateinit var resources: Resources
    private lateinit var theme: Resources.Theme
    private lateinit var classLoader: ClassLoader

    init {
        val apkPath = "$pluginDir/plugin.apk"
        Log.d(TAG, apkPath)
        try {
            assets = createPluginAssetManager(apkPath)
            resources = createPluginResources(assets, hostContext.resources)
            theme = createPluginTheme(resources)
            val optimizedDir = File(pluginDir, "optimized")
            // A folder that already exists is reused. The code throws only when the folder is
            // missing and cannot be created.
            if (!optimizedDir.exists() && !optimizedDir.mkdirs()) {
                throw IOException("\u65e0\u6cd5\u521b\u5efa\u63d2\u4ef6 dex \u4f18\u5316\u76ee\u5f55: ${optimizedDir.absolutePath}")
            }
            classLoader = createClassLoader(
                dexPath = apkPath,
                optimizedDirectory = optimizedDir.absolutePath,
                librarySearchDir = File(pluginDir, "lib/$abi").absolutePath,
                parent = parentClassLoader
            )
        } catch (e: Exception) {
            // Every failure, including the IOException above, reaches the caller as one
            // IOException with the original cause attached.
            throw IOException("Failed to build context: $apkPath", e)
        }
    }

    override fun getResources(): Resources = resources
    override fun getAssets(): AssetManager = assets
    override fun getTheme(): Resources.Theme = theme
    /**
     * Application-level lookups go to the host, not the plugin.
     */
    override fun getApplicationContext(): Context = hostContext.applicationContext
    override fun getClassLoader(): ClassLoader = classLoader
    override fun getApplicationInfo(): ApplicationInfo = hostContext.applicationInfo

    /**
     * Returns the default display if the display service is a DisplayManager, otherwise null.
     */
    override fun getDisplay(): Display? {
        val displayManager = hostContext.getSystemService(DISPLAY_SERVICE) as? DisplayManager
        return displayManager?.getDisplay(Display.DEFAULT_DISPLAY)
    }

    // Asset manager covering both the host APK and the plugin APK
    private fun createPluginAssetManager(apkPath: String): AssetManager {
        // addAssetPath is not public API, so it is reached by reflection. The host APK is added
        // first and the plugin APK second, so assets from both packages resolve through one
        // manager.
        val assetManager = AssetManager::class.java.getDeclaredConstructor().newInstance()
        val addAssetPath = AssetManager::class.java.getDeclaredMethod("addAssetPath", String::class.java)
        addAssetPath.isAccessible = true
        addAssetPath.invoke(assetManager, hostContext.applicationInfo.sourceDir)
        addAssetPath.invoke(assetManager, apkPath)
        return assetManager
    }

    private fun createPluginResources(assetManager: AssetManager, hostResources: Resources): Resources {
        // Reusing the host's configuration and metrics makes plugin resources resolve for the same
        // locale, density and screen as the host.
        val configuration: Configuration = hostResources.configuration
        val metrics: DisplayMetrics = hostResources.displayMetrics
        return Resources(assetManager, metrics, configuration)
    }

    private fun createPluginTheme(pluginResources: Resources): Resources.Theme {
        val theme = pluginResources.newTheme()
        // Copies the host theme's attributes into the new theme, so plugin views start with the
        // host's styling.
        theme.setTo(hostContext.theme)
        return theme
    }

    // API 34+ loads dex from memory; API 26-33 falls back to memory loading if DexClassLoader fails
    private fun createClassLoader(
        dexPath: String,
        optimizedDirectory: String,
        librarySearchDir: String,
        parent: ClassLoader
    ): ClassLoader {
        // The optimizedDirectory argument is used only on the DexClassLoader paths.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            InMemoryDexClassLoader(extractDexBuffers(dexPath), librarySearchDir, parent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Any exception thrown while constructing DexClassLoader is caught here and triggers
            // the in-memory path.
            runCatching {
                DexClassLoader(dexPath, optimizedDirectory, librarySearchDir, parent)
            }.getOrElse {
                InMemoryDexClassLoader(extractDexBuffers(dexPath), librarySearchDir, parent)
            }
        } else {
            DexClassLoader(dexPath, optimizedDirectory, librarySearchDir, parent)
        }
    }

    /**
     * Reads every top-level entry named classes*.dex into memory. It makes one pass to collect the
     * names, then reopens the APK to read the bytes.
     */
    private fun extractDexBuffers(apkPath: String): Array<ByteBuffer> {
        val dexEntries = mutableListOf<String>()
        JarFile(apkPath).use { jarFile ->
            val entries = jarFile.entries()
            while (entries.hasMoreElements()) {
                val name = entries.nextElement().name
                if (name.startsWith("classes") && name.endsWith(".dex")) {
                    dexEntries.add(name)
                }
            }
        }
        // An APK with no dex entries cannot produce a loader, so this fails early.
        if (dexEntries.isEmpty()) {
            throw IOException("\u63d2\u4ef6 APK \u4e2d\u672a\u53d1\u73b0 dex \u6587\u4ef6: $apkPath")
        }
        // The names are sorted as strings, e.g. "classes.dex" comes before "classes2.dex" because
        // '.' sorts below '2'.
        dexEntries.sort()
        JarFile(apkPath).use { jarFile ->
            return dexEntries.map { name ->
                jarFile.getInputStream(jarFile.getEntry(name)).use { input ->
                    val bytes = input.readBytes()
                    // Each entry is copied whole into a direct buffer. The buffer is rewound to
                    // position 0 so the loader reads it from the start, and a read-only view is
                    // returned.
                    val buffer = ByteBuffer.allocateDirect(bytes.size)
                    buffer.put(bytes)
                    buffer.position(0)
                    buffer.asReadOnlyBuffer()
                }
            }.toTypedArray()
        }
    }
}
