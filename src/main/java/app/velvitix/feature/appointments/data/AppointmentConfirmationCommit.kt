/*
 * Pairs an appointment with the outcome of the confirmation change made to it.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment

data class AppointmentConfirmationCommit(
    val appointment: Appointment,
    val outcome: AppointmentConfirmationMutationOutcome,
)
