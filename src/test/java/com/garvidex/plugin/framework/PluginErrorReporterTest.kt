package com.garvidex.plugin.framework

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PluginErrorReporterTest {
    @Test
    fun handlerGetsEventWithResolvedPackage() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val events = mutableListOf<PluginErrorReporter.Event>()
        PluginErrorReporter.installHandler { events += it }
        try {
            PluginErrorReporter.report(app, IllegalStateException("boom"), "loader")
            PluginManager.setCurrentPluginPackageName("com.example.current")
            PluginErrorReporter.report(app, RuntimeException(), "proxy")
            PluginErrorReporter.report(app, RuntimeException("x"), "service", "com.example.explicit", mapOf("k" to 1))
        } finally {
            PluginErrorReporter.installHandler { }
        }
        assertEquals(listOf(app.packageName, "com.example.current", "com.example.explicit"), events.map { it.packageName })
        assertEquals(listOf("loader", "proxy", "service"), events.map { it.component })
        assertEquals(listOf("boom", "RuntimeException", "x"), events.map { it.message })
        assertEquals("1.0", events[0].appVersion)
        assertTrue(events[0].stackTrace.startsWith("java.lang.IllegalStateException: boom"))
        assertEquals(mapOf("k" to 1), events[2].extra)
    }
}
