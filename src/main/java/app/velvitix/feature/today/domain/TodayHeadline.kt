package app.velvitix.feature.today.domain

import java.time.Instant
import java.util.UUID

/**
 * One primary line for the Today screen.
 */
sealed interface TodayHeadline {

    /** A positive number of items need action. */
    data class NeedsAction(
        val count: Int,
        val tomorrowHint: TodayTomorrowHint,
    ) : TodayHeadline {

        /**
         * A count of zero or less throws IllegalArgumentException; having nothing left for today
         * is expressed by Complete instead.
         */
        init {
            require(count > 0)
        }
    }

    /** Nothing left for today; carries a hint about tomorrow. */
    data class Complete(
        val tomorrowHint: TodayTomorrowHint,
    ) : TodayHeadline

    /** A calendar event is in progress. */
    data class CurrentEvent(
        val calendarBlockId: UUID,
        val timing: TodayCurrentEventTiming,
    ) : TodayHeadline

    /** One or more appointments overlap now. */
    data class CurrentAppointments(
        val count: Int,
        val featuredAppointmentId: UUID,
        val featuredClientId: UUID,
        val endsAt: Instant,
    ) : TodayHeadline {

        /**
         * A count below one throws IllegalArgumentException, since featuredAppointmentId needs at
         * least one overlapping appointment.
         */
        init {
            require(count > 0)
        }
    }

    /** The next upcoming calendar event. */
    data class NextEvent(
        val calendarBlockId: UUID,
        val startsAt: Instant,
    ) : TodayHeadline

    /** The next upcoming appointment. */
    data class NextAppointment(
        val appointmentId: UUID,
        val clientId: UUID,
        val startsAt: Instant,
    ) : TodayHeadline
}
