/*
 * Pairs the kind of backup entity with the validation code reported for it during import.
 */
package app.velvitix.feature.backup.data

import app.velvitix.core.backup.validation.BackupEntityKind
import app.velvitix.core.backup.validation.BackupValidationIssueCode

data class BackupImportIssue(
    val entity: BackupEntityKind,
    val code: BackupValidationIssueCode,
)
