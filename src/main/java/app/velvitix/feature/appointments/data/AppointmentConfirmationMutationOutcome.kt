/*
 * Names the two results that a confirmation change can report for an appointment.
 */
package app.velvitix.feature.appointments.data

enum class AppointmentConfirmationMutationOutcome {
    CONFIRMED,
    ALREADY_CONFIRMED,
}
