/*
 * Holds one listed import issue: an id, a location title and a user message.
 */
package app.velvitix.feature.backup.ui

data class BackupImportIssueUiState(
    val id: Int,
    val locationTitle: String,
    val userMessage: String,
)
