/*
 * Declares storage for editor snapshots, looked up again by request. It also stages, consumes,
 * cancels and restores a client-change handoff, and records or clears a created-package id that is
 * read back with a create request and its appointment id.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import java.util.UUID

interface AppointmentEditorSavedState {
    fun save(snapshot: AppointmentEditorSavedSnapshot)
    fun stageClientChange(handoff: AppointmentEditorClientChangeHandoff): Boolean
    fun consumeClientChange(handoff: AppointmentEditorClientChangeHandoff): AppointmentEditorSavedSnapshot?
    fun cancelClientChange(request: AppointmentEditorClientChangeRequest): Boolean
    fun restoreConsumedClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
    ): AppointmentEditorSavedSnapshot?

    fun restore(request: AppointmentEditorRequest): AppointmentEditorSavedSnapshot?
    fun recordCreatedPackageHandoff(handoff: AppointmentEditorCreatedPackageHandoff): Boolean

    fun restoreCreatedPackageHandoff(
        request: AppointmentEditorRequest.CreateForClient,
        createAppointmentId: UUID,
    ): UUID?

    fun clearCreatedPackageHandoff()

    fun clear()
}
