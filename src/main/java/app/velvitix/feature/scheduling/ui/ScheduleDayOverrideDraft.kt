/*
 * Holds the editable state for one date's schedule override and turns it into persistence inputs.
 * Each edit returns a new immutable draft, or the same instance when nothing changed. Intervals
 * are kept whatever the mode, but they only count in CUSTOM_HOURS: `intervalCommands`,
 * `canAddInterval` and validation all depend on the mode. The companion builds drafts either from
 * nothing or from a stored override snapshot, and rejects snapshots that don't match the target
 * date.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.ScheduleDayOverrideSnapshot
import app.velvitix.feature.scheduling.domain.DayOverrideIntervalCommand
import java.util.UUID

data class ScheduleDayOverrideDraft(
    val targetDate: ScheduleDate,
    val sourceOverrideId: UUID?,
    val mode: ScheduleDayOverrideMode,
    val intervals: List<ScheduleIntervalDraft>,
) {
    /**
     * Only CUSTOM_HOURS sends its intervals on. ORDINARY and DAY_OFF yield an empty list, even
     * though the draft still holds the intervals kept from editing.
     */
    val intervalCommands: List<DayOverrideIntervalCommand>
        get() =
            if (mode == ScheduleDayOverrideMode.CUSTOM_HOURS) {
                intervals.map {
                    DayOverrideIntervalCommand(
                        it.id,
                        it.startMinute,
                        it.endMinute,
                    )
                }
            } else {
                emptyList()
            }

    /**
     * ORDINARY has no persisted kind, so callers get null and no override kind is written.
     */
    val persistedKindOrNull: ScheduleDayOverrideKind?
        get() =
            when (mode) {
                ScheduleDayOverrideMode.ORDINARY -> null
                ScheduleDayOverrideMode.CUSTOM_HOURS -> ScheduleDayOverrideKind.CUSTOM_HOURS
                ScheduleDayOverrideMode.DAY_OFF -> ScheduleDayOverrideKind.DAY_OFF
            }

    val canAddInterval: Boolean
        get() = mode == ScheduleDayOverrideMode.CUSTOM_HOURS && intervals.canAddScheduleInterval()

    /**
     * The validation is recomputed on every read, so `isValid` runs the whole check again each
     * time it is accessed.
     */
    val validation: ScheduleDayOverrideDraftValidation
        get() = validateScheduleDayOverrideDraft(this)

    val isValid: Boolean
        get() = validation == ScheduleDayOverrideDraftValidation.Valid

    /**
     * Intervals are kept across mode changes, so switching away from CUSTOM_HOURS and back
     * restores the earlier hours.
     */
    fun withMode(value: ScheduleDayOverrideMode): ScheduleDayOverrideDraft {
        if (value == mode) {
            return this
        }
        return copy(mode = value)
    }

    fun withAddedInterval(uuidGenerator: UuidGenerator): ScheduleDayOverrideDraft {
        if (mode != ScheduleDayOverrideMode.CUSTOM_HOURS) {
            return this
        }
        val nextIntervals = intervals.withAddedScheduleInterval(uuidGenerator)
        // When the list helper hands back the same list instance, the draft itself is returned, so
        // callers can use identity to detect a no-op edit.
        if (nextIntervals === intervals) {
            return this
        }
        return copy(intervals = nextIntervals)
    }

    fun withRemovedInterval(intervalId: UUID): ScheduleDayOverrideDraft {
        if (mode != ScheduleDayOverrideMode.CUSTOM_HOURS) {
            return this
        }
        val nextIntervals = intervals.withRemovedScheduleInterval(intervalId)
        if (nextIntervals === intervals) {
            return this
        }
        return copy(intervals = nextIntervals)
    }

    /**
     * There is no mode guard here, unlike adding and removing, so interval times can be changed in
     * any mode.
     */
    fun withUpdatedInterval(
        intervalId: UUID,
        startMinute: Int,
        endMinute: Int,
    ): ScheduleDayOverrideDraft {
        val nextIntervals =
            intervals.withUpdatedScheduleInterval(
                intervalId = intervalId,
                startMinute = startMinute,
                endMinute = endMinute,
            )
        if (nextIntervals === intervals) {
            return this
        }
        return copy(intervals = nextIntervals)
    }

    companion object {
        /**
         * The draft starts in ORDINARY mode with one default interval, so switching to
         * CUSTOM_HOURS already shows hours to edit.
         */
        fun ordinary(
            targetDate: ScheduleDate,
            uuidGenerator: UuidGenerator,
            sourceOverrideId: UUID? = null,
        ): ScheduleDayOverrideDraft =
            ScheduleDayOverrideDraft(
                targetDate = targetDate,
                sourceOverrideId = sourceOverrideId,
                mode = ScheduleDayOverrideMode.ORDINARY,
                intervals = listOf(defaultInterval(uuidGenerator)),
            )

        /**
         * Returns null when the snapshot can't be represented for the target date. A missing
         * snapshot is not treated as an error; it gives a fresh ordinary draft with no source id.
         */
        fun copying(
            targetDate: ScheduleDate,
            snapshot: ScheduleDayOverrideSnapshot?,
            uuidGenerator: UuidGenerator,
        ): ScheduleDayOverrideDraft? {
            if (snapshot == null) {
                return ordinary(targetDate, uuidGenerator)
            }
            val dayOverride = snapshot.dayOverride
            // A deleted override, or one stored for a different date than `targetDate`, is not
            // copied.
            if (dayOverride.isDeleted || dayOverride.localDate != targetDate.canonicalValue) {
                return null
            }

            val activeIntervals = snapshot.intervals.filterNot { it.isDeleted }
            // Every non-deleted interval must belong to this override; one belonging to another
            // override rejects the whole snapshot.
            if (activeIntervals.any { it.dayOverrideId != dayOverride.id }) {
                return null
            }

            return when (dayOverride.kind) {
                // DAY_OFF is accepted only with no active intervals. The draft gets a default
                // interval so a later switch to custom hours has something to edit.
                ScheduleDayOverrideKind.DAY_OFF ->
                    if (activeIntervals.isEmpty()) {
                        ScheduleDayOverrideDraft(
                            targetDate = targetDate,
                            sourceOverrideId = dayOverride.id,
                            mode = ScheduleDayOverrideMode.DAY_OFF,
                            intervals = listOf(defaultInterval(uuidGenerator)),
                        )
                    } else {
                        null
                    }
                ScheduleDayOverrideKind.CUSTOM_HOURS ->
                    ScheduleDayOverrideDraft(
                        targetDate = targetDate,
                        sourceOverrideId = dayOverride.id,
                        mode = ScheduleDayOverrideMode.CUSTOM_HOURS,
                        intervals =
                            activeIntervals
                                .sortedWith(
                                    compareBy(
                                        { it.startMinute },
                                        { it.endMinute },
                                        { it.id.toString() },
                                    ),
                                ).map {
                                    ScheduleIntervalDraft(
                                        uuidGenerator.generate(),
                                        it.startMinute,
                                        it.endMinute,
                                    )
                                },
                    )
            }
        }

        // 09:00 to 18:00, in minutes from midnight.
        private fun defaultInterval(uuidGenerator: UuidGenerator): ScheduleIntervalDraft =
            ScheduleIntervalDraft(uuidGenerator.generate(), DEFAULT_START_MINUTE, DEFAULT_END_MINUTE)
    }
}
