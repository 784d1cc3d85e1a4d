/*
 * Forwards each read state emitted by a flow to the holder, tagged with the session and
 * appointment id fixed at construction.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

import kotlinx.coroutines.flow.FlowCollector

private class AppointmentDetailReadCollector(
    private val holder: AppointmentDetailStateHolder,
    private val session: Long,
    private val appointmentId: UUID,
) : FlowCollector<AppointmentDetailReadUiState> {
    override suspend fun emit(value: AppointmentDetailReadUiState) = holder.handleReadState(
        session,
        appointmentId,
        value,
    )
}
