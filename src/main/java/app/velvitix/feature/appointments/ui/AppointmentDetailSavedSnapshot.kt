/*
 * Bundles what is kept for one appointment: its overlay and an optional pending mutation.
 */
package app.velvitix.feature.appointments.ui

import java.util.UUID

data class AppointmentDetailSavedSnapshot(
    val appointmentId: UUID,
    val overlay: AppointmentDetailOverlay,
    val pendingMutation: AppointmentDetailPendingMutation?,
)
