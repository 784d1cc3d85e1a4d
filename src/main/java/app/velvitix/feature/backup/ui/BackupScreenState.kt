/*
 * Whole backup screen state: a busy flag, the nested import state and a formatted backup date.
 */
package app.velvitix.feature.backup.ui

data class BackupScreenState(
    val isBusy: Boolean = false,
    val importState: BackupImportUiState = BackupImportUiState(),
    val formattedBackupDate: String? = null,
) {
    /**
     * AWAITING_DOCUMENT is checked on its own, because neither import flag covers it.
     */
    val blocksMainActions: Boolean
        get() =
            isBusy ||
                importState.phase == BackupImportPhase.AWAITING_DOCUMENT ||
                importState.isBusy ||
                importState.blocksBackAndActions
}
