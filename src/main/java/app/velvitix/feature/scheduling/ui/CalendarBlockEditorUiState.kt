/*
 * Editor screen states: Loading, Error, or Ready with a draft and operation flags from which the
 * input, save and delete permissions are derived.
 */
package app.velvitix.feature.scheduling.ui

import androidx.compose.runtime.Stable
import java.time.ZoneId

sealed interface CalendarBlockEditorUiState {
    data object Loading : CalendarBlockEditorUiState
    data object Error : CalendarBlockEditorUiState

    @Stable
    data class Ready(
        val mode: CalendarBlockEditorMode,
        val draft: CalendarBlockEditorDraft,
        val displayZoneId: ZoneId = draft.zoneId,
        val operationErrorMessage: String? = null,
        val conflictDescriptions: List<String> = emptyList(),
        val isSaving: Boolean = false,
        val isDeleteConfirmationVisible: Boolean = false,
        val isSaved: Boolean = false,
        val isDeleted: Boolean = false
    ) : CalendarBlockEditorUiState {
        /**
         * Blocked while an operation runs, after a finished save or delete, while conflicts are
         * shown, or while the delete dialog is open.
         */
        val inputEnabled: Boolean
            get() = !isSaving &&
                !isSaved &&
                !isDeleted &&
                conflictDescriptions.isEmpty() &&
                !isDeleteConfirmationVisible

        val canSave: Boolean
            get() = inputEnabled && draft.isValid

        val canDelete: Boolean
            get() = mode == CalendarBlockEditorMode.EDIT && inputEnabled
    }
}
