/*
 * Lists the directory entries whose names match a glob, all by default, and closes the stream
 * after collecting them.
 */
package app.io

import java.nio.file.Files
import java.nio.file.Path

internal fun Path.listGlob(glob: String = "*"): List<Path> =
    Files.newDirectoryStream(this, glob).use { it.toList() }
