/*
 * Models each kind of scheduling change as an immutable record of its identifiers and parameters,
 * and data-class equality makes records built from the same inputs equal with matching hash codes.
 * Because the interface is sealed, the set of kinds is closed, so a when over it can be exhaustive
 * without an else branch.
 */
package app.velvitix.feature.scheduling.domain

import java.time.Instant
import java.util.UUID

sealed interface SchedulingMutationIntentFingerprint {
    data class SaveAppointment(
        val appointmentId: UUID,
        val startsAt: Instant,
        val durationMinutes: Int,
    ) : SchedulingMutationIntentFingerprint

    data class CreateCalendarBlock(
        val calendarBlockId: UUID,
        val values: CalendarBlockIntentFingerprintValues,
    ) : SchedulingMutationIntentFingerprint

    /**
     * Unlike creation, update carries expectedUpdatedAt, so identical block values with a
     * different expected timestamp give an unequal record.
     */
    data class UpdateCalendarBlock(
        val calendarBlockId: UUID,
        val expectedUpdatedAt: Instant,
        val values: CalendarBlockIntentFingerprintValues,
    ) : SchedulingMutationIntentFingerprint

    data class DeleteCalendarBlock(
        val calendarBlockId: UUID,
        val expectedUpdatedAt: Instant,
    ) : SchedulingMutationIntentFingerprint

    data class SaveScheduleDayOverride(
        val scheduleId: UUID,
        val overrideId: UUID,
        val localDate: String,
        val kindRawValue: String,
        val intervals: List<DayOverrideIntervalIntentFingerprint>,
    ) : SchedulingMutationIntentFingerprint

    /**
     * A null expectedOverrideId never equals a record that names an id.
     */
    data class RemoveScheduleDayOverride(
        val scheduleId: UUID,
        val localDate: String,
        val expectedOverrideId: UUID?,
    ) : SchedulingMutationIntentFingerprint

    data class AddWorkScheduleVersion(
        val scheduleId: UUID,
        val versionId: UUID,
        val effectiveFromLocalDate: String,
        val timeZoneIdentifier: String,
        val weeklyIntervals: List<WeeklyScheduleIntervalIntentFingerprint>,
    ) : SchedulingMutationIntentFingerprint

    data class ReplaceFutureWorkScheduleVersion(
        val scheduleId: UUID,
        val sourceVersionId: UUID,
        val replacementVersionId: UUID,
        val effectiveFromLocalDate: String,
        val weeklyIntervals: List<WeeklyScheduleIntervalIntentFingerprint>,
    ) : SchedulingMutationIntentFingerprint

    /**
     * Lists compare element by element in order, so the same start dates reordered yield an
     * unequal record.
     */
    data class AppointmentSeriesDates(
        val clientId: UUID,
        val startDates: List<Instant>,
        val durationMinutes: Int,
        val skipsConflictingDates: Boolean,
    ) : SchedulingMutationIntentFingerprint
}
