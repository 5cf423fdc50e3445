/*
 * Tests the File extensions unzipTo and unzipLibTo against small archives built in a temporary
 * folder. It checks extraction into nested directories, refusal of entries that resolve outside
 * the target, false for a missing archive, and extraction of one ABI's native libraries only.
 */
package com.garvidex.plugin.framework.util

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Builds a zip with one entry per pair of name and text, written as bytes.
     */
    private fun zip(vararg entries: Pair<String, String>): File = tmp.newFile().also { file ->
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
    }

    @Test
    fun unzipExtractsArchiveAndRejectsUnsafePaths() {
        val out = File(tmp.root, "out/a")
        assertTrue(zip("top.txt" to "1", "dir/sub.txt" to "2").unzipTo(out))
        assertEquals("1", File(out, "top.txt").readText())
        assertEquals("2", File(out, "dir/sub.txt").readText())

        // This entry would resolve to out/evil.txt, beside the target, so the whole call returns
        // false.
        assertFalse(zip("../evil.txt" to "x").unzipTo(out))
        // ../a2 resolves to out/a2, whose path starts with the text out/a, so a check on the
        // string prefix alone would let it through.
        assertFalse("sibling with the same prefix", zip("../a2/evil.txt" to "x").unzipTo(out))
        // Only the directory a exists under out, so neither rejected entry was written anywhere.
        assertEquals(listOf("a"), File(tmp.root, "out").list()!!.toList())
        // A missing archive gives false rather than an exception.
        assertFalse(File(tmp.root, "missing.zip").unzipTo(out))
    }

    @Test
    fun unzipLibTakesOnlyTheAbi() {
        // arm64-v8a-extra shares the ABI name as a prefix, so it checks that the directory name
        // must match exactly.
        val apk = zip("classes.dex" to "d", "lib/arm64-v8a/libx.so" to "arm64", "lib/armeabi-v7a/libx.so" to "v7",
            "lib/arm64-v8a-extra/liby.so" to "no")
        val out = tmp.newFolder("libs")
        assertTrue(apk.unzipLibTo(out, "arm64-v8a"))
        // Only the exact ABI's library remains, under its lib/ path; classes.dex and the other
        // ABIs are skipped.
        assertEquals(listOf("lib/arm64-v8a/libx.so"),
            out.walk().filter { it.isFile }.map { it.relativeTo(out).path }.toList())
    }
}
