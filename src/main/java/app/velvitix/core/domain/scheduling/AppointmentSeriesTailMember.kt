package app.velvitix.core.domain.scheduling

import java.time.Instant
import java.util.UUID

/** Minimal projection of an appointment used to index series membership. */
data class AppointmentSeriesTailMember(
    val seriesId: UUID?,
    val startsAt: Instant,
)
