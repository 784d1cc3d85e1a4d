/*
 * Permission probe and APK handoff used by the coordinator's install step.
 */
package app.velvitix.feature.selfupdate

import java.io.File

interface SelfUpdateInstaller {
    fun canRequestPackageInstalls(): Boolean

    suspend fun install(apk: File)
}
