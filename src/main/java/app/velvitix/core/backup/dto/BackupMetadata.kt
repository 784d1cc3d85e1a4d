/*
 * Serializable record of the app name, version, build and platform that a backup carries.
 */
package app.velvitix.core.backup.dto

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when any of these keys is missing.
 */
@Serializable
data class BackupMetadata(
    val appName: String? = null,
    val appVersion: String? = null,
    val buildNumber: String? = null,
    val platform: String? = null,
)
