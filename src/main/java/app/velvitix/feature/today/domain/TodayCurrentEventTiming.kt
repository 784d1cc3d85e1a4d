/*
 * An event is either all day, or timed with the instant it ends.
 */
package app.velvitix.feature.today.domain

import java.time.Instant

sealed interface TodayCurrentEventTiming {
    data object AllDay : TodayCurrentEventTiming
    data class Timed(val endsAt: Instant) : TodayCurrentEventTiming
}
