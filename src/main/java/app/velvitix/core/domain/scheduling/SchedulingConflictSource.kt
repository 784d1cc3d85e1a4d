/*
 * Gives the reason a candidate interval is rejected: it falls outside working hours (no id), or it
 * clashes with an appointment or calendar block, identified by UUID.
 */
package app.velvitix.core.domain.scheduling

import java.util.UUID

/**
 * Why a candidate interval conflicts: it lies outside working hours, or it overlaps an appointment
 * or a calendar block.
 */
sealed interface SchedulingConflictSource {
    data object OutsideWorkingHours : SchedulingConflictSource

    data class Appointment(val id: UUID) : SchedulingConflictSource

    data class CalendarBlock(val id: UUID) : SchedulingConflictSource
}
