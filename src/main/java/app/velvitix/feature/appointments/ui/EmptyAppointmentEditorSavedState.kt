/*
 * Implements AppointmentEditorSavedState with fixed answers, so callers can run without any stored
 * state. Every restore or consume call returns null, and every stage, cancel or record call
 * returns false, so a client-change or created-package handoff is never kept or found.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentEditorRequest
import java.util.UUID

/** No-op saved state: stores nothing and restores nothing. */
internal object EmptyAppointmentEditorSavedState : AppointmentEditorSavedState {
    override fun restore(request: AppointmentEditorRequest): AppointmentEditorSavedSnapshot? = null
    override fun save(snapshot: AppointmentEditorSavedSnapshot) = Unit
    override fun clear() = Unit
    /**
     * Always false; consumeClientChange and restoreConsumedClientChange both return null, so no
     * handoff passed here can be read back.
     */
    override fun stageClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
    ): Boolean = false
    override fun consumeClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
    ): AppointmentEditorSavedSnapshot? = null
    override fun restoreConsumedClientChange(
        handoff: AppointmentEditorClientChangeHandoff,
    ): AppointmentEditorSavedSnapshot? = null
    override fun cancelClientChange(
        request: AppointmentEditorClientChangeRequest,
    ): Boolean = false
    override fun recordCreatedPackageHandoff(
        handoff: AppointmentEditorCreatedPackageHandoff,
    ): Boolean = false
    /**
     * Ignores both the request and createAppointmentId, so no package id is ever returned.
     */
    override fun restoreCreatedPackageHandoff(
        request: AppointmentEditorRequest.CreateForClient,
        createAppointmentId: UUID,
    ): UUID? = null
    override fun clearCreatedPackageHandoff() = Unit
}
