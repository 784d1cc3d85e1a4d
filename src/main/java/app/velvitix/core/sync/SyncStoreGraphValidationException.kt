/*
 * Carries every store graph validation issue found, while the message reports only how many there
 * were.
 */
package app.velvitix.core.sync

import app.velvitix.core.backup.validation.BackupValidationIssue

class SyncStoreGraphValidationException(
    val issues: List<BackupValidationIssue>,
) : Exception("Sync store graph validation failed: ${issues.size} issue(s)")
