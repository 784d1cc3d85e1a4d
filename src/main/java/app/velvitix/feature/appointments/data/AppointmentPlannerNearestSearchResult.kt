/*
 * Outcome of looking for the nearest start time: a found instant, no match, or a failed search.
 */
package app.velvitix.feature.appointments.data

import java.time.Instant

internal sealed interface AppointmentPlannerNearestSearchResult {
    data class Found(
        val startsAt: Instant,
        ) : AppointmentPlannerNearestSearchResult
    data object NotFound : AppointmentPlannerNearestSearchResult
    data object Failure : AppointmentPlannerNearestSearchResult
}
