/*
 * Holds the capped issue list, the hidden-issue count and the unsuitable-file flag.
 */
package app.velvitix.feature.backup.ui

data class BackupImportIssueUiPresentation(
    val visibleIssues: List<BackupImportIssueUiState>,
    val additionalIssueCount: Int,
    val isUnsuitableFile: Boolean
)
