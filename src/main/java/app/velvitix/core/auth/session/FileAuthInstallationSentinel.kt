/*
 * Treats the existence of the marker file as the sign of the current installation; marking creates
 * any missing parent directories, then the file.
 */
package app.velvitix.core.auth.session

import java.io.File
import java.io.IOException

class FileAuthInstallationSentinel(
    private val markerFile: File
) : AuthInstallationSentinel {
    override fun containsCurrentInstallation(): Boolean =
        markerFile.exists()

    @Throws(IOException::class)
    override fun markCurrentInstallation() {
        markerFile.parentFile?.mkdirs()
        markerFile.createNewFile()
    }
}
