package app.velvitix.core.backup.validation

/**
 * Result of backup validation. A plan is present only when validation succeeds.
 */
data class BackupValidationResult(
    val plan: BackupRestorePlan?,
    val issues: List<BackupValidationIssue>,
) {
    /**
     * Both must hold, so a plan with leftover issues is still invalid.
     */
    val isValid: Boolean
        get() = plan != null && issues.isEmpty()
}
