/*
 * Tells whether completion committed now or had already been committed before.
 */
package app.velvitix.feature.appointments.data

enum class AppointmentCompletionMutationOutcome {
    COMPLETED,
    ALREADY_COMMITTED,
}
