/*
 * The optional hint about tomorrow shown alongside today's headline.
 */
package app.velvitix.feature.today.domain

import java.time.Instant
import java.util.UUID

sealed interface TodayTomorrowHint {
    data class Appointment(
        val appointmentId: UUID,
        val clientId: UUID,
        val startsAt: Instant,
    ) : TodayTomorrowHint

    /**
     * There are open appointments, but none fall tomorrow.
     */
    data object Later : TodayTomorrowHint

    data object None : TodayTomorrowHint
}
