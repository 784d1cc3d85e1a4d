/*
 * Pairs a possibly rewritten backup envelope with the issues found while rewriting it.
 */
package app.velvitix.core.backup.validation

import app.velvitix.core.backup.dto.BackupEnvelope

data class LegacyBackupPackageDayNormalization(
    val envelope: BackupEnvelope,
    val issues: List<BackupValidationIssue>,
)
