/*
 * Models the client contact import flow as one sealed state: inactive, reading the selection,
 * awaiting the picker, a read failure, a review of candidate rows, or a completed import. Review
 * derives its counts and import readiness from its rows.
 */
package app.velvitix.feature.clients.ui

sealed interface ClientContactImportUiState {
    data object Inactive : ClientContactImportUiState
    data object ReadingSelection : ClientContactImportUiState
    data class AwaitingPicker(val effect: ClientContactPickerEffect?) : ClientContactImportUiState
    data class ReadFailed(val reason: ClientContactImportReadFailure) : ClientContactImportUiState
    data class Review(
        val rows: List<ClientContactImportRowUiModel>,
        val isImporting: Boolean = false,
        val hasImportFailure: Boolean = false,
    ) : ClientContactImportUiState {
        /**
         * This is recomputed from rows on every read, so it follows row edits without any stored
         * counter.
         */
        val includedCount: Int
            get() = rows.count(ClientContactImportRowUiModel::isIncluded)

        // Every included row needs a resolved phone choice before importing.
        val canImport: Boolean
            get() = !isImporting &&
                includedCount > 0 &&
                rows.none { row -> row.isIncluded && row.phoneChoice.isUnresolved }
    }

    data class Completed(
        val id: Long,
        val importedCount: Int,
    ) : ClientContactImportUiState
}
