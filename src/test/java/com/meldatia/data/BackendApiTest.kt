/*
 * Runs BackendApi against a live local backend: a failed action must surface as ApiException with
 * the server's message, and plugin, download and ad-config answers must parse into typed values,
 * with icon and file URLs absolute on the backend's base URL.
 */
package com.meldatia.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldatia.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendApiTest {
    private val backend = TestBackend.start()
    /**
     * BackendApi is given the base URL with a trailing slash.
     */
    private val api = BackendApi(backend.baseUrl() + "/")

    @Test
    fun failedActionThrowsApiExceptionWithTheServersMessage() {
        val error = assertThrows(ApiException::class.java) {
            runBlocking { api.resolvePluginDownload("missing", "device-1") }
        }
        assertEquals("插件不存在", error.message)
    }

    @Test
    fun parsesIdsAbsoluteIconUrlsDownloadAndAdConfig() = runBlocking {
        val sample = api.fetchPlugins().single { it.slug == "sample" }
        assertEquals(1L, sample.id)
        assertEquals(backend.baseUrl() + "/icons/sample.png", sample.iconUrl)
        assertEquals(backend.baseUrl() + "/files/sample-v1.apk", api.resolvePluginDownload("sample", "device-1").url)
        val ad = api.fetchAdConfig()
        assertEquals(2, ad.dailyRequiredCount)
        assertEquals("demo-app", ad.appId)
    }
}
