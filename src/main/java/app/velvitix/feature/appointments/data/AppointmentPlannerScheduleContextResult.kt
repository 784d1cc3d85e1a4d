/*
 * Result of building a schedule context: Ready carries the context, and Failure carries nothing
 * more.
 */
package app.velvitix.feature.appointments.data

sealed interface AppointmentPlannerScheduleContextResult {
    data class Ready(
        val context: AppointmentPlannerScheduleContext,
        ) : AppointmentPlannerScheduleContextResult
    data object Failure : AppointmentPlannerScheduleContextResult
}
