/*
 * Represents the client editor as inactive, loading, failed to load an existing client, or ready
 * with a draft. Ready derives whether saving and input are allowed from its flags.
 */
package app.velvitix.feature.clients.ui

import java.time.LocalDate
import java.util.UUID

sealed interface ClientEditorUiState {
    data object Inactive : ClientEditorUiState

    data class Loading(
        val mode: ClientEditorMode,
    ) : ClientEditorUiState

    /**
     * Only edit mode can fail to load, since the mode type is narrowed to Edit.
     */
    data class LoadFailed(
        val mode: ClientEditorMode.Edit,
        val failure: ClientEditorLoadFailure,
    ) : ClientEditorUiState

    data class Ready(
        val mode: ClientEditorMode,
        val draft: ClientEditorDraft,
        val isSourceVisible: Boolean,
        val sourceFocusRequestId: Long,
        val isBirthdayPickerVisible: Boolean,
        val minimumBirthday: LocalDate,
        val maximumBirthday: LocalDate,
        val isNameValid: Boolean,
        val hasChanges: Boolean,
        val isSaving: Boolean,
        val hasSaveFailure: Boolean,
        val duplicateMatches: List<ClientEditorDuplicateUiModel>,
        val isDiscardConfirmationVisible: Boolean,
        val savedClientId: UUID?,
    ) : ClientEditorUiState {
        /**
         * Stays false while saving and once a saved client id is set.
         */
        val canSave: Boolean
            get() = isNameValid &&
                hasChanges &&
                !isSaving &&
                savedClientId == null

        /**
         * Locked both during a save and after one completes.
         */
        val inputEnabled: Boolean
            get() = !isSaving && savedClientId == null
    }
}
