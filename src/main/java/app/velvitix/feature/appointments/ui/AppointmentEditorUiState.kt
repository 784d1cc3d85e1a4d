/*
 * Models the appointment editor screen as one of four states: inactive, loading a request, a
 * failed load, or ready with a client and editor state. Ready derives whether input and saving are
 * allowed from its saving, saved and overlay fields.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.model.Client
import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import app.velvitix.feature.appointments.domain.AppointmentEditorMode
import app.velvitix.feature.appointments.domain.AppointmentEditorState
import java.util.UUID

/**
 * Immutable state for the opening boundary and the active local editing session.
 */
sealed interface AppointmentEditorUiState {
    data object Inactive : AppointmentEditorUiState

    data class Loading(val request: AppointmentEditorRequest) : AppointmentEditorUiState

    data class LoadFailed(
        val request: AppointmentEditorRequest,
        val failure: AppointmentEditorLoadFailure
    ) : AppointmentEditorUiState

    data class Ready(
        val request: AppointmentEditorRequest,
        val client: Client,
        val editor: AppointmentEditorState,
        val isSaving: Boolean = false,
        val saveFailure: AppointmentEditorSaveFailure? = null,
        val overlay: AppointmentEditorOverlay = AppointmentEditorOverlay.None,
        val savedAppointmentId: UUID? = null
    ) : AppointmentEditorUiState {
        /**
         * Input stays locked while a save runs, once a save has produced an appointment id, and
         * while any overlay other than None is shown.
         */
        val inputEnabled: Boolean
            get() = !isSaving && savedAppointmentId == null && overlay == AppointmentEditorOverlay.None

        val canSave: Boolean
            get() = inputEnabled && editor.canSubmit

        val isCreate: Boolean
            get() = editor.mode is AppointmentEditorMode.CreateForClient

        /**
         * Every editor change clears the previous save failure, so an old error is not shown
         * against edited values.
         */
        fun withEditor(value: AppointmentEditorState): Ready = copy(editor = value, saveFailure = null)
    }
}
