/*
 * Lists why a single backup record could not be mapped.
 */
package app.velvitix.core.backup.mapping

enum class BackupImportRecordFailureReason {
    INVALID_IDENTIFIER,
    INVALID_TIMESTAMP,
    UNKNOWN_RAW_VALUE,
    INVALID_DOMAIN_MODEL,
}
