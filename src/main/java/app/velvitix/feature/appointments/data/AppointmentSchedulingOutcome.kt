/*
 * Lists the three results a successful single-appointment write records in
 * AppointmentSchedulingCommit.outcome.
 */
package app.velvitix.feature.appointments.data

enum class AppointmentSchedulingOutcome {
    CREATED,
    UPDATED,
    ALREADY_COMMITTED,
}
