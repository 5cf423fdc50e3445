/*
 * Extracts zip archives from a file or stream into a directory, optionally keeping only entries
 * under lib/<abi>. Every public entry point funnels into one stream routine that walks entries in
 * order, rejects paths resolving outside the target, and caps entry count and total extracted
 * bytes. Any exception becomes a false result.
 */
package com.garvidex.plugin.framework.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Counted for every entry read, filtered-out ones included, so a 10,001st entry fails the whole
 * archive.
 */
private const val MAX_ENTRY_COUNT = 10_000

/**
 * 256 MiB summed over all written file bytes; directories and skipped entries add nothing.
 */
private const val MAX_UNCOMPRESSED_BYTES = 256L * 1024 * 1024

/**
 * 解压文件到指定目录，最后不会删除该文件
 */
fun File.unzipTo(targetDir: File): Boolean = unzipTo(targetDir) { true }

/**
 * 解压插件中的 lib/<abi> 到指定目录
 */
fun File.unzipLibTo(targetDir: File, abi: String): Boolean = unzipTo(targetDir) { entryName ->
    entryName == "lib/$abi" || entryName.startsWith("lib/$abi/")
}

/**
 * 解压到指定文件夹
 */
fun InputStream.unzipTo(targetDir: File): Boolean = unzipTo(targetDir) { true }

private fun File.unzipTo(targetDir: File, includeOnly: (String) -> Boolean): Boolean {
    // A missing path or a directory returns false before any stream opens.
    if (!exists() || !isFile) {
        return false
    }
    return FileInputStream(this).use { it.unzipTo(targetDir, includeOnly) }
}

/**
 * 解压到指定文件夹
 */
private fun InputStream.unzipTo(
    targetDir: File,
    includeOnly: (String) -> Boolean
): Boolean {
    try {
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return false
        }
        // The canonical form resolves symlinks and "..", so the escape check compares real paths.
        val targetDirPath = targetDir.canonicalFile
        // The trailing separator keeps a sibling such as "/out2" from matching the prefix of
        // "/out".
        val targetDirPrefix = targetDirPath.path + File.separator
        ZipInputStream(this).use { unzip ->
            var entry = unzip.nextEntry
            var fileCount = 0
            var totalUncompressedBytes = 0L
            while (entry != null) {
                fileCount++
                if (fileCount > MAX_ENTRY_COUNT) {
                    throw IOException("Plugin archive contains too many files")
                }
                val entryName = entry.name
                // For abi "arm64-v8a", "lib/arm64-v8a/a.so" passes but "lib/arm64-v8a-old/a.so"
                // does not.
                if (!includeOnly(entryName)) {
                    unzip.closeEntry()
                    entry = unzip.nextEntry
                    continue
                }
                val newFile = File(targetDirPath, entryName).canonicalFile
                // An entry like "../x" resolves above the target, throws here and ends as false.
                if (
                    newFile != targetDirPath &&
                        !newFile.path.startsWith(targetDirPrefix)
                ) {
                    throw IOException("Plugin archive contains an unsafe path: $entryName")
                }
                // An empty name resolves to the target itself, passes the check above, and is
                // skipped.
                if (entryName.isEmpty()) {
                    unzip.closeEntry()
                    entry = unzip.nextEntry
                    continue
                }

                if (entry.isDirectory) {
                    newFile.mkdirs()
                } else {
                    newFile.parentFile?.mkdirs()
                    FileOutputStream(newFile).use { output ->
                        val buffer = ByteArray(65536)
                        var count: Int
                        while (unzip.read(buffer).also { count = it } >= 0) {
                            totalUncompressedBytes += count.toLong()
                            // The running total is checked before writing, so the chunk that
                            // crosses the limit never reaches disk.
                            if (totalUncompressedBytes > MAX_UNCOMPRESSED_BYTES) {
                                throw IOException("Plugin archive is too large after extraction")
                            }
                            output.write(buffer, 0, count)
                        }
                    }
                }

                unzip.closeEntry()
                entry = unzip.nextEntry
            }
        }
        return true
    } catch (_: Exception) {
        return false
    }
}
