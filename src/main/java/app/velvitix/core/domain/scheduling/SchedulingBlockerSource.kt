/*
 * Tells which kind of record fills a blocker's interval: an appointment or a calendar block,
 * identified by UUID.
 */
package app.velvitix.core.domain.scheduling

import java.util.UUID

/**
 * What occupies a blocker's interval: an appointment or a calendar block, by id.
 */
sealed interface SchedulingBlockerSource {
    data class Appointment(val id: UUID) : SchedulingBlockerSource

    data class CalendarBlock(val id: UUID) : SchedulingBlockerSource
}
