/*
 * Finds the nearest allowed appointment start by loading availability in overlapping chunks of
 * days and passing each chunk to AvailabilitySearch. One cursor date moves forward chunk by chunk.
 * The search stops at the first load failure or match. Otherwise it ends once the cursor passes
 * the last date or date arithmetic overflows. A helper also steps an instant back by seven days.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.scheduling.AvailabilitySearch
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun AppointmentPlannerAvailabilitySource.findNearestAllowedStart(
    startDate: ScheduleDate,
    lastDate: ScheduleDate,
    durationMinutes: Int,
    notBefore: Instant,
    context: AppointmentPlannerScheduleContext,
    now: Instant,
    excludingAppointmentId: UUID?
): AppointmentPlannerNearestSearchResult {
    var chunkStart = startDate
    while (chunkStart <= lastDate) {
        // Throws CancellationException if the caller was cancelled, so no further chunk is loaded.
        currentCoroutineContext().ensureActive()
        // Each load covers 60 days from the cursor, without client names.
        when (
            val result = loadWindow(
                startDate = chunkStart,
                dayCount = AppointmentPlannerAvailabilityRules.SEARCH_CHUNK_DAYS,
                context = context,
                now = now,
                excludingAppointmentId = excludingAppointmentId,
                includeClientNames = false
            )
        ) {
            // A single failed window ends the whole search as Failure, not NotFound.
            AppointmentPlannerWindowResult.Failure -> {
                return AppointmentPlannerNearestSearchResult.Failure
            }

            is AppointmentPlannerWindowResult.Ready -> {
                // lastCandidateDate caps candidates at lastDate even when the loaded window
                // reaches beyond it.
                val start = AvailabilitySearch.nearestAllowedStart(
                    startDate = chunkStart,
                    durationMinutes = durationMinutes,
                    days = result.window.days,
                    lastCandidateDate = lastDate,
                    notBefore = notBefore
                )
                if (start != null) {
                    return AppointmentPlannerNearestSearchResult.Found(start)
                }
            }
        }
        // Advancing 51 days while loading 60 makes windows overlap by 9: a chunk at day 0 covers
        // 0–59, and the next starts at day 51. Overflow ends the search as NotFound.
        chunkStart = chunkStart.plusDaysOrNull(
            AppointmentPlannerAvailabilityRules.SEARCH_CHUNK_STEP
        ) ?: return AppointmentPlannerNearestSearchResult.NotFound
    }
    return AppointmentPlannerNearestSearchResult.NotFound
}

private const val MINUTES_PER_DAY = 24 * 60
private const val SECONDS_PER_MINUTE = 60L

// Steps back by seven days, the longest an appointment may last.
internal fun Instant.minusMaximumAppointmentDurationOrNull(): Instant? = try {
    // 7 × 1440 × 60 = 604,800 seconds. Going below Instant.MIN throws, and that becomes null.
    minusSeconds(
        7L * MINUTES_PER_DAY * SECONDS_PER_MINUTE
    )
} catch (_: DateTimeException) {
    null
} catch (_: ArithmeticException) {
    null
}
