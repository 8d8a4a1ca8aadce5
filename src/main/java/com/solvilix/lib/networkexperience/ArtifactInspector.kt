/*
 * Classifies a path as a regular file, symbolic link, other entry or missing, and deletes it. A
 * runtime check picks android.system.Os calls on Android and java.io.File calls elsewhere.
 * Failures other than a missing entry surface as IOException.
 */
package com.solvilix.lib.networkexperience

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException

internal object ArtifactInspector {
    fun inspect(file: File): NetworkDiagnosticReservationArtifactKind = inspectKind(file)

    fun remove(file: File): Unit = unlinkFile(file)

    private fun inspectKind(file: File): NetworkDiagnosticReservationArtifactKind =
        if (isAndroidRuntime()) {
            try {
                // lstat does not follow links, so a link is reported as SYMBOLIC_LINK rather than
                // as its target; masking with S_IFMT keeps only the file-type bits.
                when (Os.lstat(file.absolutePath).st_mode and OsConstants.S_IFMT) {
                    OsConstants.S_IFREG -> NetworkDiagnosticReservationArtifactKind.REGULAR_FILE
                    OsConstants.S_IFLNK -> NetworkDiagnosticReservationArtifactKind.SYMBOLIC_LINK
                    else -> NetworkDiagnosticReservationArtifactKind.OTHER
                }
            } catch (failure: ErrnoException) {
                // Only ENOENT means MISSING; any other errno, such as a permission error, is
                // rethrown.
                if (failure.errno != OsConstants.ENOENT) throw IOException("fixed artifact lstat failed", failure)
                NetworkDiagnosticReservationArtifactKind.MISSING
            }
        } else {
            try {
                when {
                    // Off Android, links are detected by path comparison, so any path whose
                    // canonical form differs from its absolute form, including one under a linked
                    // parent directory, is reported as SYMBOLIC_LINK before existence is checked.
                    file.canonicalFile != file.absoluteFile ->
                        NetworkDiagnosticReservationArtifactKind.SYMBOLIC_LINK
                    !file.exists() -> NetworkDiagnosticReservationArtifactKind.MISSING
                    file.isFile -> NetworkDiagnosticReservationArtifactKind.REGULAR_FILE
                    else -> NetworkDiagnosticReservationArtifactKind.OTHER
                }
            } catch (failure: IOException) {
                throw IOException("fixed artifact inspection failed", failure)
            }
        }

    private fun unlinkFile(file: File) {
        if (isAndroidRuntime()) {
            try {
                Os.remove(file.absolutePath)
            } catch (failure: ErrnoException) {
                throw IOException("fixed artifact unlink failed", failure)
            }
            return
        }

        val deleted = runCatching {
            // File.delete returns false instead of throwing, so a missing file or a refused delete
            // both end in the IOException below, as do reflection failures.
            File::class.java.getMethod("delete").invoke(file) as Boolean
        }.getOrElse { failure -> throw IOException("fixed artifact unlink failed", failure) }
        if (!deleted) throw IOException("fixed artifact unlink failed")
    }

}
