/*
 * Holds an immutable editor copy of a weekly work schedule: a start date, a time zone and one
 * entry per weekday with its intervals. Each edit returns an updated copy. All edits go through
 * updateDay, which replaces a single day and returns the same instance when nothing changed. The
 * companion builds starting drafts either from a default weekday pattern or from a stored version
 * snapshot. Validation and the flat command list are recomputed from the current days on every
 * read.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.WorkScheduleVersionSnapshot
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import java.time.ZoneId
import java.util.UUID

data class WorkScheduleEditorDraft(
    val effectiveFrom: ScheduleDate,
    val zoneId: ZoneId,
    val days: List<WorkScheduleDayDraft>,
) {
    /**
     * Only enabled days contribute, in days-list order and then interval order, so a disabled
     * day's intervals stay in the draft but are left out of the commands.
     */
    val weeklyIntervalCommands: List<WeeklyScheduleIntervalCommand>
        get() = days
            .asSequence()
            .filter(WorkScheduleDayDraft::isEnabled)
            .flatMap { day ->
                day.intervals.asSequence().map { interval ->
                    WeeklyScheduleIntervalCommand(
                        id = interval.id,
                        weekdayRawValue = day.weekday.rawValue,
                        startMinute = interval.startMinute,
                        endMinute = interval.endMinute,
                    )
                }
            }
            .toList()
    /**
     * Runs the full validation on each access, so isValid repeats that work every time it is read.
     */
    val validation: WorkScheduleDraftValidation
        get() = validateWorkScheduleDraft(this)
    val isValid: Boolean
        get() = validation == WorkScheduleDraftValidation.Valid

    fun withEffectiveFrom(value: ScheduleDate): WorkScheduleEditorDraft =
        if (value == effectiveFrom) this else copy(effectiveFrom = value)

    fun withDayEnabled(
        weekday: ScheduleWeekday,
        enabled: Boolean,
        uuidGenerator: UuidGenerator,
    ): WorkScheduleEditorDraft = updateDay(weekday) { day -> day.withEnabled(enabled, uuidGenerator) }

    fun withAddedInterval(
        weekday: ScheduleWeekday,
        uuidGenerator: UuidGenerator,
    ): WorkScheduleEditorDraft = updateDay(weekday) { day -> day.withAddedInterval(uuidGenerator) }

    fun withRemovedInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
    ): WorkScheduleEditorDraft = updateDay(weekday) { day -> day.withRemovedInterval(intervalId) }

    fun withUpdatedInterval(
        weekday: ScheduleWeekday,
        intervalId: UUID,
        startMinute: Int,
        endMinute: Int,
    ): WorkScheduleEditorDraft = updateDay(weekday) { day ->
        day.withUpdatedInterval(intervalId, startMinute, endMinute)
    }

    /**
     * Matches the first day with this weekday. An unknown weekday, or an update that returns the
     * very same object (compared by identity), leaves the draft as this. Otherwise only that slot
     * is replaced, in a new list.
     */
    private fun updateDay(
        weekday: ScheduleWeekday,
        update: (WorkScheduleDayDraft) -> WorkScheduleDayDraft,
    ): WorkScheduleEditorDraft {
        val index = days.indexOfFirst { day -> day.weekday == weekday }
        if (index < 0) {
            return this
        }
        val updatedDay = update(days[index])
        if (updatedDay === days[index]) {
            return this
        }
        return copy(days = days.toMutableList().also { updatedDays ->
            updatedDays[index] = updatedDay
        }.toList())
    }

    companion object {
        /**
         * Weekdays whose sortIndex is below STANDARD_WORKING_DAY_COUNT are enabled with one
         * default interval and a freshly generated id. Every other weekday starts disabled with no
         * intervals.
         */
        fun standard(
            effectiveFrom: ScheduleDate,
            zoneId: ZoneId,
            uuidGenerator: UuidGenerator,
        ): WorkScheduleEditorDraft = WorkScheduleEditorDraft(
            effectiveFrom = effectiveFrom,
            zoneId = zoneId,
            days = ScheduleWeekday.entries.map { weekday ->
                val enabled = weekday.sortIndex < STANDARD_WORKING_DAY_COUNT
                WorkScheduleDayDraft(
                    weekday = weekday,
                    isEnabled = enabled,
                    intervals = if (enabled) {
                        listOf(
                            ScheduleIntervalDraft(
                                id = uuidGenerator.generate(),
                                startMinute = DEFAULT_START_MINUTE,
                                endMinute = DEFAULT_END_MINUTE,
                            ),
                        )
                    } else {
                        emptyList()
                    },
                )
            },
        )

        fun copying(
            snapshot: WorkScheduleVersionSnapshot,
            effectiveFrom: ScheduleDate,
            zoneId: ZoneId,
            uuidGenerator: UuidGenerator,
        ): WorkScheduleEditorDraft {
            // Drops deleted intervals and sorts the rest by weekday, start, end and then id text,
            // so even identical times get a stable order; groupBy keeps that order. For example,
            // Monday 600–720 and 480–600 become 480–600, 600–720.
            val intervalsByWeekday = snapshot.intervals
                .asSequence()
                .filterNot(WorkScheduleInterval::isDeleted)
                .sortedWith(
                    compareBy<WorkScheduleInterval> { interval -> interval.weekday.sortIndex }
                        .thenBy(WorkScheduleInterval::startMinute)
                        .thenBy(WorkScheduleInterval::endMinute)
                        .thenBy { interval -> interval.id.toString() },
                )
                .groupBy(WorkScheduleInterval::weekday)
            // Every copied interval gets a new id, so the draft shares no interval ids with the
            // snapshot.
            return WorkScheduleEditorDraft(
                effectiveFrom = effectiveFrom,
                zoneId = zoneId,
                days = ScheduleWeekday.entries.map { weekday ->
                    val intervals = intervalsByWeekday[weekday].orEmpty().map { interval ->
                        ScheduleIntervalDraft(
                            id = uuidGenerator.generate(),
                            startMinute = interval.startMinute,
                            endMinute = interval.endMinute,
                        )
                    }
                    // A day is enabled exactly when it received at least one interval, so weekdays
                    // missing from the snapshot come back disabled.
                    WorkScheduleDayDraft(
                        weekday = weekday,
                        isEnabled = intervals.isNotEmpty(),
                        intervals = intervals,
                    )
                },
            )
        }

        private const val STANDARD_WORKING_DAY_COUNT = 5
    }
}
