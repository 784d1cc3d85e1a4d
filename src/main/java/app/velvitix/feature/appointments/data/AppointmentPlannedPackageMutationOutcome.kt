/*
 * Tells whether a planned package mutation saved something or left it unchanged.
 */
package app.velvitix.feature.appointments.data

enum class AppointmentPlannedPackageMutationOutcome {
    SAVED,
    UNCHANGED
}
