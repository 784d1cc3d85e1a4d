/*
 * Reasons why a shareable content URI for a backup file could not be produced.
 */
package app.velvitix.feature.backup.platform

enum class BackupShareUriFailure {
    SOURCE_UNAVAILABLE,
    OUTSIDE_MANAGED_DIRECTORY,
    URI_CREATION_FAILED,
}
