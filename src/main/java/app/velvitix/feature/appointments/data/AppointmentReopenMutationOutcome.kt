/*
 * Reopen result: newly reopened, already reopened before, or already open.
 */
package app.velvitix.feature.appointments.data

enum class AppointmentReopenMutationOutcome {
    REOPENED,
    ALREADY_REOPENED,
    ALREADY_OPEN,
}
