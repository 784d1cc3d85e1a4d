/*
 * Lists thirteen timestamp field names, from EXPORTED_AT to VOIDED_AT, for backup export mapping.
 */
package app.velvitix.core.backup.mapping

enum class BackupExportTimestampField {
    EXPORTED_AT,
    BIRTHDAY,
    STARTS_AT,
    ENDS_AT,
    PURCHASED_AT,
    EXPIRES_AT,
    USED_AT,
    OCCURRED_AT,
    CREATED_AT,
    UPDATED_AT,
    ARCHIVED_AT,
    DELETED_AT,
    VOIDED_AT,
}
