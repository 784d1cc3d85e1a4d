/*
 * Tells whether cancellation changed the appointment or found it already cancelled.
 */
package app.velvitix.feature.appointments.data

enum class AppointmentCancellationMutationOutcome {
    CANCELLED,
    ALREADY_CANCELLED,
}
