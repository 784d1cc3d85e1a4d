/*
 * Names the stages of a backup import, which the UI state's derived flags check.
 */
package app.velvitix.feature.backup.ui

enum class BackupImportPhase {
    IDLE,
    AWAITING_DOCUMENT,
    PREFLIGHTING,
    READY,
    RESTORING,
    ROOT_RESET_PENDING,
}
