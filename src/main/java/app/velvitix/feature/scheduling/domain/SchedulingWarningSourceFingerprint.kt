/*
 * Identifies what a scheduling warning came from: working hours, or one appointment or calendar
 * block by UUID, with data-class equality.
 */
package app.velvitix.feature.scheduling.domain

import java.util.UUID

/**
 * Source of a warning in its fingerprint: outside working hours, or the appointment or calendar
 * block it overlaps.
 */
sealed interface SchedulingWarningSourceFingerprint {
    data object OutsideWorkingHours : SchedulingWarningSourceFingerprint

    data class Appointment(val id: UUID) : SchedulingWarningSourceFingerprint

    data class CalendarBlock(val id: UUID) : SchedulingWarningSourceFingerprint
}
