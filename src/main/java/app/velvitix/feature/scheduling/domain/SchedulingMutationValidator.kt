/*
 * Checks scheduling mutation commands and, when they pass, returns a canonical copy of each with
 * its intent fingerprint. Each validate overload runs its checks in a fixed order and returns
 * Invalid with only the first error found. Otherwise it sorts child intervals with a fixed
 * comparator and fingerprints that sorted copy, so commands differing only in child order give the
 * same canonical command. Interval checks share helpers for duplicate ids, minute ranges and
 * neighbour overlap. Calendar blocks share one normalizer, whose null result is explained by a
 * separate error chooser.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.SchedulingPersistedValues
import java.time.ZoneId
import java.util.UUID

object SchedulingMutationValidator {
    /**
     * Built once when the object is first used. Membership is an exact string match, so case
     * variants, padded strings and fixed offsets such as +02:00, which are not region IDs, all
     * fail.
     */
    private val knownTimeZoneIds: Set<String> = ZoneId.getAvailableZoneIds()

    fun validate(command: AddWorkScheduleVersionCommand): SchedulingMutationValidation<AddWorkScheduleVersionCommand> {
        // The time zone is checked before the date, so a command with both wrong reports only
        // InvalidTimeZoneIdentifier.
        if (!isKnownTimeZone(command.timeZoneIdentifier)) {
            return invalid(SchedulingMutationValidationError.InvalidTimeZoneIdentifier)
        }
        if (!SchedulingPersistedValues.isCanonicalLocalDate(command.effectiveFromLocalDate)) {
            return invalid(SchedulingMutationValidationError.InvalidLocalDate)
        }

        // Validation runs on the list as given. Sorting happens only after it passes, and the
        // sorted list replaces the caller's order in the returned command.
        validateWeeklyIntervals(command.weeklyIntervals)?.let { return invalid(it) }
        val canonical = command.copy(
            weeklyIntervals = command.weeklyIntervals.sortedWith(WEEKLY_INTERVAL_ORDERING),
        )

        return valid(
            command = canonical,
            fingerprint = canonical.semanticIntentFingerprint(),
        )
    }

    fun validate(
        command: ReplaceFutureWorkScheduleVersionCommand,
    ): SchedulingMutationValidation<ReplaceFutureWorkScheduleVersionCommand> {
        // This comes first, so matching ids fail even when the date or intervals are also bad.
        if (command.sourceVersionId == command.replacementVersionId) {
            return invalid(SchedulingMutationValidationError.ReplacementVersionIdMatchesSource)
        }
        if (!SchedulingPersistedValues.isCanonicalLocalDate(command.effectiveFromLocalDate)) {
            return invalid(SchedulingMutationValidationError.InvalidLocalDate)
        }

        validateWeeklyIntervals(command.weeklyIntervals)?.let { return invalid(it) }
        val canonical = command.copy(
            weeklyIntervals = command.weeklyIntervals.sortedWith(WEEKLY_INTERVAL_ORDERING),
        )

        return valid(
            command = canonical,
            fingerprint = canonical.semanticIntentFingerprint(),
        )
    }

    fun validate(command: SaveScheduleDayOverrideCommand): SchedulingMutationValidation<SaveScheduleDayOverrideCommand> {
        // The kind rule comes before any interval check. A DAY_OFF with one malformed interval
        // reports DayOffHasIntervals, not InvalidMinuteRange.
        when (command.kind) {
            ScheduleDayOverrideKind.DAY_OFF -> {
                if (command.intervals.isNotEmpty()) {
                    return invalid(SchedulingMutationValidationError.DayOffHasIntervals)
                }
            }

            ScheduleDayOverrideKind.CUSTOM_HOURS -> {
                if (command.intervals.isEmpty()) {
                    return invalid(SchedulingMutationValidationError.CustomHoursAreEmpty)
                }
            }
        }

        validateOverrideIntervals(command.intervals)?.let { return invalid(it) }
        // Unlike the weekly commands, the date is checked after the intervals. A bad interval and
        // a bad date together report the interval error.
        if (!SchedulingPersistedValues.isCanonicalLocalDate(command.localDate)) {
            return invalid(SchedulingMutationValidationError.InvalidLocalDate)
        }
        val canonical = command.copy(
            intervals = command.intervals.sortedWith(OVERRIDE_INTERVAL_ORDERING),
        )

        return valid(
            command = canonical,
            fingerprint = canonical.semanticIntentFingerprint(),
        )
    }

    fun validate(
        command: RemoveScheduleDayOverrideCommand,
    ): SchedulingMutationValidation<RemoveScheduleDayOverrideCommand> {
        if (!SchedulingPersistedValues.isCanonicalLocalDate(command.localDate)) {
            return invalid(SchedulingMutationValidationError.InvalidLocalDate)
        }

        // There are no children to sort, so the command is fingerprinted as given.
        return valid(
            command = command,
            fingerprint = command.semanticIntentFingerprint(),
        )
    }

    fun validate(command: CreateCalendarBlockCommand): SchedulingMutationValidation<CreateCalendarBlockCommand> {
        // The normalizer returns only null on failure. calendarBlockValidationError repeats its
        // checks to name the one that failed.
        val input = normalizeCalendarBlockInput(command.input)
            ?: return invalid(calendarBlockValidationError(command.input))
        val canonical = command.copy(input = input)
        return valid(
            command = canonical,
            fingerprint = canonical.semanticIntentFingerprint(),
        )
    }

    fun validate(command: UpdateCalendarBlockCommand): SchedulingMutationValidation<UpdateCalendarBlockCommand> {
        val input = normalizeCalendarBlockInput(command.input)
            ?: return invalid(calendarBlockValidationError(command.input))
        val canonical = command.copy(input = input)
        return valid(
            command = canonical,
            fingerprint = canonical.semanticIntentFingerprint(),
        )
    }

    /**
     * Deletes have nothing to check and always come back Valid.
     */
    fun validate(command: DeleteCalendarBlockCommand): SchedulingMutationValidation<DeleteCalendarBlockCommand> {
        return valid(
            command = command,
            fingerprint = command.semanticIntentFingerprint(),
        )
    }

    /**
     * The checks run in this order: duplicate ids across all weekdays, then each interval's
     * weekday and minute range, then overlaps. Two intervals sharing an id on different weekdays
     * still give DuplicateChildId.
     */
    private fun validateWeeklyIntervals(intervals: List<WeeklyScheduleIntervalCommand>): SchedulingMutationValidationError? {
        duplicateId(intervals.map { it.id })?.let { return it }
        intervals.forEach { interval ->
            if (ScheduleWeekday.fromRawValue(interval.weekdayRawValue) == null) {
                return SchedulingMutationValidationError.InvalidWeekday(
                    interval.id,
                    interval.weekdayRawValue,
                )
            }
            invalidMinuteRange(interval.id, interval.startMinute, interval.endMinute)?.let { return it }
        }
        // Overlap is tested only among intervals with the same raw weekday. For example, MON
        // 540–720 and MON 700–800 overlap because 720 > 700, while 540–720 and 720–800 only touch
        // and pass.
        intervals.groupBy { it.weekdayRawValue }.values.forEach { weekdayIntervals ->
            overlappingPair(weekdayIntervals.sortedWith(WEEKLY_INTERVAL_ORDERING)) { it.startMinute to it.endMinute }
                ?.let { overlap ->
                    return SchedulingMutationValidationError.OverlappingIntervals(
                        overlap.first.id,
                        overlap.second.id,
                    )
                }
        }
        return null
    }

    /**
     * Override intervals all belong to one date, so a single overlap pass covers the whole list.
     */
    private fun validateOverrideIntervals(intervals: List<DayOverrideIntervalCommand>): SchedulingMutationValidationError? {
        duplicateId(intervals.map { it.id })?.let { return it }
        intervals.forEach { interval ->
            invalidMinuteRange(interval.id, interval.startMinute, interval.endMinute)?.let { return it }
        }
        overlappingPair(intervals.sortedWith(OVERRIDE_INTERVAL_ORDERING)) { it.startMinute to it.endMinute }
            ?.let { overlap ->
                return SchedulingMutationValidationError.OverlappingIntervals(
                    overlap.first.id,
                    overlap.second.id,
                )
            }
        return null
    }

    private fun duplicateId(ids: List<UUID>): SchedulingMutationValidationError.DuplicateChildId? {
        val seen = mutableSetOf<UUID>()
        // Set.add returns false on a repeat, so the id reported is the first one seen twice. For
        // [a, b, a], that is a.
        for (id in ids) {
            if (!seen.add(id)) {
                return SchedulingMutationValidationError.DuplicateChildId(id)
            }
        }
        return null
    }

    private fun invalidMinuteRange(
        childId: UUID,
        startMinute: Int,
        endMinute: Int,
    ): SchedulingMutationValidationError.InvalidMinuteRange? {
        // The allowed bounds come from SchedulingPersistedValues. On failure the raw values are
        // carried back in the error.
        if (SchedulingPersistedValues.isValidMinuteRange(startMinute, endMinute)) {
            return null
        }
        return SchedulingMutationValidationError.InvalidMinuteRange(childId, startMinute, endMinute)
    }

    // Expects intervals sorted by start; any overlap then shows up between neighbours.
    private fun <Value> overlappingPair(
        sorted: List<Value>,
        range: (Value) -> Pair<Int, Int>,
    ): Pair<Value, Value>? = sorted.zipWithNext().firstOrNull { (first, second) ->
        range(first).second > range(second).first
    }

    /**
     * Checks run in the order title, time order, time zone. Equal start and end times are
     * rejected, so zero-length blocks fail. The copy keeps every field except the normalized title
     * and note.
     */
    private fun normalizeCalendarBlockInput(input: CalendarBlockInput): CalendarBlockInput? {
        val title = DomainText.required(input.title) ?: return null
        if (input.startsAt >= input.endsAt) return null
        if (!isKnownTimeZone(input.timeZoneIdentifier)) return null
        return input.copy(
            title = title,
            note = DomainText.optional(input.note),
        )
    }

    /**
     * This must test conditions in the same order as normalizeCalendarBlockInput. The time zone
     * error is the fallthrough for an input whose title and time range both pass.
     */
    private fun calendarBlockValidationError(input: CalendarBlockInput): SchedulingMutationValidationError {
        return when {
            DomainText.required(input.title) == null -> SchedulingMutationValidationError.EmptyCalendarBlockTitle
            input.startsAt >= input.endsAt -> SchedulingMutationValidationError.InvalidCalendarBlockTimeRange
            else -> SchedulingMutationValidationError.InvalidTimeZoneIdentifier
        }
    }

    /**
     * Shared by the add-version command and the calendar block checks.
     */
    private fun isKnownTimeZone(value: String): Boolean = value in knownTimeZoneIds

    // Unknown weekdays sort last.
    private fun weekdaySortIndex(rawValue: String): Int = ScheduleWeekday.fromRawValue(rawValue)?.sortIndex
        ?: Int.MAX_VALUE

    /**
     * The keys are weekday position, start, end, then id string. The last key breaks ties, so
     * equal-time intervals still sort the same way each time. Unknown weekdays are rejected before
     * this sort is applied in validation.
     */
    private val WEEKLY_INTERVAL_ORDERING: Comparator<WeeklyScheduleIntervalCommand> =
        compareBy<WeeklyScheduleIntervalCommand> { weekdaySortIndex(it.weekdayRawValue) }
            .thenBy { it.startMinute }
            .thenBy { it.endMinute }
            .thenBy { it.id.toString() }

    /**
     * This is the same ordering as the weekly one without the weekday key. Its neighbour order is
     * what overlappingPair depends on.
     */
    private val OVERRIDE_INTERVAL_ORDERING: Comparator<DayOverrideIntervalCommand> =
        compareBy<DayOverrideIntervalCommand> { it.startMinute }
            .thenBy { it.endMinute }
            .thenBy { it.id.toString() }

    private fun <Value> valid(
        command: Value,
        fingerprint: SchedulingMutationIntentFingerprint,
    ): SchedulingMutationValidation.Valid<Value> = SchedulingMutationValidation.Valid(command, fingerprint)

    private fun invalid(
        error: SchedulingMutationValidationError,
    ): SchedulingMutationValidation.Invalid = SchedulingMutationValidation.Invalid(error)
}
