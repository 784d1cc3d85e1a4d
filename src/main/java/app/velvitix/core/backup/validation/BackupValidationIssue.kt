package app.velvitix.core.backup.validation

/**
 * A structured validation failure for backup import safety.
 */
data class BackupValidationIssue(
    val entity: BackupEntityKind,
    val code: BackupValidationIssueCode,
    val path: String,
)
