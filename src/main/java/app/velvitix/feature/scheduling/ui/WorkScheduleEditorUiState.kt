/*
 * Models the editor screen in one of three states: loading, ready with an editable draft, or
 * failed with an optional detail. Ready derives its validation result and whether saving is
 * allowed from the draft and from its own saving and saved flags.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate
import java.util.UUID

/**
 * UI-state редактора расписаний.
 */
sealed interface WorkScheduleEditorUiState {
    data object Loading : WorkScheduleEditorUiState

    data class Ready(
        val draft: WorkScheduleEditorDraft,
        val allowsEffectiveDateEditing: Boolean,
        val earliestEffectiveDate: ScheduleDate,
        val operationErrorMessage: String? = null,
        val conflictDescriptions: List<String> = emptyList(),
        val isSaving: Boolean = false,
        val savedVersionId: UUID? = null,
    ) : WorkScheduleEditorUiState {
        /**
         * Read from the draft on each access, so it always matches the draft currently held.
         */
        val validation: WorkScheduleDraftValidation
            get() = draft.validation

        /**
         * `savedVersionId` означает, что сохранение уже завершено и
         * повторная отправка заблокирована.
         */
        val canSave: Boolean
            get() = draft.isValid && !isSaving && savedVersionId == null
    }

    data class Error(
        val detail: String? = null,
    ) : WorkScheduleEditorUiState
}
