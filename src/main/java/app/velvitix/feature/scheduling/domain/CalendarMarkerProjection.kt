/*
 * Models dated calendar items as appointments or events, and gives each a stableId built from its
 * kind and UUID.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant
import java.util.UUID

sealed interface CalendarMarkerProjection {
    val id: UUID
    val stableId: String
    val startsAt: Instant

    data class AppointmentMarker(
        override val id: UUID,
        override val startsAt: Instant,
        val status: AppointmentStatus
    ) : CalendarMarkerProjection {
        /**
         * The kind prefix keeps an appointment and an event that share a UUID from getting equal
         * stableIds.
         */
        override val stableId: String = "appointment-$id"
    }

    data class EventMarker(
        override val id: UUID,
        override val startsAt: Instant,
        val isAllDay: Boolean
    ) : CalendarMarkerProjection {
        override val stableId: String = "calendar-block-$id"
    }
}
