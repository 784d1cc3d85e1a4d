/*
 * Models the day-override editor as loading, failed, or ready with a draft, an error message, a
 * conflict list and save progress.
 */
package app.velvitix.feature.scheduling.ui

sealed interface ScheduleDayOverrideEditorUiState {
    data object Loading : ScheduleDayOverrideEditorUiState

    data object Error : ScheduleDayOverrideEditorUiState

    data class Ready(
        val draft: ScheduleDayOverrideDraft,
        val operationErrorMessage: String? = null,
        val conflictDescriptions: List<String> = emptyList(),
        val isSaving: Boolean = false,
        val isSaved: Boolean = false,
    ) : ScheduleDayOverrideEditorUiState {
        /**
         * Saving is allowed only for a valid draft with no save running and none completed.
         */
        val canSave: Boolean
            get() = draft.isValid && isSaving.not() && isSaved.not()
    }
}
