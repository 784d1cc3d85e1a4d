/*
 * Builds backup metadata with a fixed app name and Android as platform, passing version and build
 * number through unchanged, null included.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.backup.dto.BackupMetadata

object BackupExportMetadataFactory {
    private const val APP_NAME = "Velvitix"
    private const val ANDROID_PLATFORM = "Android"

    fun android(appVersion: String?, buildNumber: String?): BackupMetadata = BackupMetadata(
        appName = APP_NAME,
        appVersion = appVersion,
        buildNumber = buildNumber,
        platform = ANDROID_PLATFORM,
    )
}
