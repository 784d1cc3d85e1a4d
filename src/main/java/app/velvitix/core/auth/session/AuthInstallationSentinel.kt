/*
 * Tests and sets a current-installation marker; marking may throw IOException.
 */
package app.velvitix.core.auth.session

import java.io.IOException

interface AuthInstallationSentinel {
    fun containsCurrentInstallation(): Boolean

    @Throws(IOException::class)
    fun markCurrentInstallation()
}
