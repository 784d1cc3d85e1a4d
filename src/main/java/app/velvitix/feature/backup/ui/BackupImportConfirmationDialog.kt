package app.velvitix.feature.backup.ui

/**
 * canConfirm tests for exactly 0, so a negative secondsRemaining never enables confirming.
 */
data class BackupImportConfirmationDialog(
    val id: Long,
    val secondsRemaining: Int,
) {
    // Confirmation is only allowed once the countdown has finished.
    val canConfirm: Boolean
        get() = secondsRemaining == 0
}
