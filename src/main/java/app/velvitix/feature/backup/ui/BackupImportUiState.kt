/*
 * Snapshot of backup import UI state: screen, phase, prepared summary, issues, acknowledgement,
 * dialog, effect and notice. The derived flags read only these fields, so every copy stays
 * consistent.
 */
package app.velvitix.feature.backup.ui

import app.velvitix.feature.backup.data.BackupImportSummary

data class BackupImportUiState(
    val screen: BackupImportScreen = BackupImportScreen.MAIN,
    val phase: BackupImportPhase = BackupImportPhase.IDLE,
    val summary: BackupImportSummary? = null,
    val issues: List<BackupImportIssueUiState> = emptyList(),
    val additionalIssueCount: Int = 0,
    val isReplacementAcknowledged: Boolean = false,
    val confirmationDialog: BackupImportConfirmationDialog? = null,
    val effect: BackupImportEffect? = null,
    val notice: BackupImportNotice? = null,
) {
    val isBusy: Boolean
        get() = phase == BackupImportPhase.PREFLIGHTING || phase == BackupImportPhase.RESTORING

    /**
     * ROOT_RESET_PENDING blocks back and actions even though isBusy treats it as idle.
     */
    val blocksBackAndActions: Boolean
        get() = phase == BackupImportPhase.RESTORING || phase == BackupImportPhase.ROOT_RESET_PENDING

    val hasPreparedRestore: Boolean
        get() = summary != null

    /**
     * A restore is allowed only on REVIEW in READY, once acknowledged and with no dialog open;
     * failing any one check blocks it.
     */
    val canRestore: Boolean
        get() =
            screen == BackupImportScreen.REVIEW &&
                phase == BackupImportPhase.READY &&
                isReplacementAcknowledged &&
                confirmationDialog == null
}
