/*
 * Subclasses PathClassLoader so that a list of dex files becomes one search path, joined with the
 * platform path separator.
 */
package com.garvidex.plugin.framework

import dalvik.system.PathClassLoader
import java.io.File

class PluginClassLoader(
    dexFiles: List<File>,
    librarySearchDir: String,
    parent: ClassLoader
) : PathClassLoader(dexFiles.joinToString(File.pathSeparator), librarySearchDir, parent)
