/*
 * Decides whether the warnings a scheduling mutation would raise still need explicit acceptance,
 * and builds the canonical fingerprints that this decision compares. Each command's
 * semanticIntentFingerprint copies its fields into an intent fingerprint with its intervals
 * sorted. canonicalWarningFingerprints maps conflicts to deduplicated, sorted warning
 * fingerprints. evaluate combines both: it checks a prior confirmation against the current intent
 * and conflicts. When that confirmation falls short, it returns a new confirmation for the current
 * state along with the reason.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.scheduling.SchedulingConflict
import app.velvitix.core.domain.scheduling.SchedulingConflictSource

/**
 * Fail-closed evaluator requiring explicit acceptance when current warning truth has no exact match.
 */
object SchedulingWarningPolicy {
    /**
     * The checks run in a fixed order: a null confirmation reports MISSING, a different intent
     * reports INTENT_CHANGED, and only after that is accepts consulted; anything accepts rejects
     * counts as NEW_WARNING.
     */
    fun evaluate(
        intentFingerprint: SchedulingMutationIntentFingerprint,
        currentWarnings: List<SchedulingConflict>,
        confirmation: SchedulingWarningConfirmation?,
    ): SchedulingWarningEvaluation {
        val fingerprints = currentWarnings.canonicalWarningFingerprints()
        // With no conflicts the confirmation is never examined, so even a null or stale one yields
        // NoWarnings.
        if (fingerprints.isEmpty()) return SchedulingWarningEvaluation.NoWarnings
        val issue = when {
            confirmation == null -> SchedulingWarningConfirmationIssue.MISSING

            confirmation.intentFingerprint != intentFingerprint -> SchedulingWarningConfirmationIssue.INTENT_CHANGED

            // This branch returns from evaluate directly, so a confirmed result never reaches the
            // RequiresConfirmation construction below.
            confirmation.accepts(intentFingerprint, currentWarnings) -> {
                return SchedulingWarningEvaluation.Confirmed(fingerprints)
            }

            else -> SchedulingWarningConfirmationIssue.NEW_WARNING
        }
        // The returned confirmation is built from the raw conflicts, while currentWarnings carries
        // the deduplicated, sorted fingerprints.
        return SchedulingWarningEvaluation.RequiresConfirmation(
            currentWarnings = fingerprints,
            confirmation = SchedulingWarningConfirmation.create(intentFingerprint, currentWarnings),
            issue = issue,
        )
    }
}

// Unknown weekdays sort after all known ones.
private val WEEKLY_INTENT_ORDERING =
    compareBy<WeeklyScheduleIntervalIntentFingerprint> {
        // Ties on weekday fall through to start minute, then end minute, then the id's text.
        ScheduleWeekday.fromRawValue(it.weekdayRawValue)?.sortIndex ?: Int.MAX_VALUE
    }
        .thenBy { it.startMinute }
        .thenBy { it.endMinute }
        .thenBy { it.id.toString() }

/**
 * Uses the same tie-breaking as the weekly ordering, without the weekday key.
 */
private val OVERRIDE_INTENT_ORDERING =
    compareBy<DayOverrideIntervalIntentFingerprint> { it.startMinute }.thenBy { it.endMinute }.thenBy { it.id.toString() }

/**
 * Example: an appointment warning and an outside-working-hours warning on the same interval sort
 * with outside working hours first, because its key is "0" and the appointment's key begins with
 * "1-".
 */
private val WARNING_ORDERING =
    compareBy<SchedulingWarningFingerprint>(
        { it.interval.start },
        { it.interval.endExclusive },
        { it.source.sortKey() }
    )

/**
 * Because the intervals are sorted, two commands that list the same intervals in different orders
 * produce the same interval list in their fingerprint.
 */
internal fun SaveScheduleDayOverrideCommand.semanticIntentFingerprint(): SchedulingMutationIntentFingerprint =
    SchedulingMutationIntentFingerprint.SaveScheduleDayOverride(
        scheduleId = scheduleId,
        overrideId = overrideId,
        localDate = localDate,
        kindRawValue = kind.rawValue,
        intervals = intervals.toOverrideIntentFingerprints()
    )

internal fun AddWorkScheduleVersionCommand.semanticIntentFingerprint(): SchedulingMutationIntentFingerprint =
    SchedulingMutationIntentFingerprint.AddWorkScheduleVersion(
        scheduleId = scheduleId,
        versionId = versionId,
        effectiveFromLocalDate = effectiveFromLocalDate,
        timeZoneIdentifier = timeZoneIdentifier,
        weeklyIntervals = weeklyIntervals.toWeeklyIntentFingerprints()
    )

/**
 * Unlike AddWorkScheduleVersion, this fingerprint records both the source version id and the
 * replacement version id.
 */
internal fun ReplaceFutureWorkScheduleVersionCommand.semanticIntentFingerprint(): SchedulingMutationIntentFingerprint =
    SchedulingMutationIntentFingerprint.ReplaceFutureWorkScheduleVersion(
        scheduleId = scheduleId,
        sourceVersionId = sourceVersionId,
        replacementVersionId = replacementVersionId,
        effectiveFromLocalDate = effectiveFromLocalDate,
        weeklyIntervals = weeklyIntervals.toWeeklyIntentFingerprints()
    )

internal fun RemoveScheduleDayOverrideCommand.semanticIntentFingerprint(): SchedulingMutationIntentFingerprint =
    SchedulingMutationIntentFingerprint.RemoveScheduleDayOverride(
        scheduleId = scheduleId,
        localDate = localDate,
        expectedOverrideId = expectedOverrideId
    )

internal fun CreateCalendarBlockCommand.semanticIntentFingerprint(): SchedulingMutationIntentFingerprint =
    SchedulingMutationIntentFingerprint.CreateCalendarBlock(
        calendarBlockId = calendarBlockId,
        values = input.toIntentFingerprintValues()
    )

/**
 * expectedUpdatedAt is part of the fingerprint, so the same edits made against a different
 * expected timestamp form a different intent.
 */
internal fun UpdateCalendarBlockCommand.semanticIntentFingerprint(): SchedulingMutationIntentFingerprint =
    SchedulingMutationIntentFingerprint.UpdateCalendarBlock(
        calendarBlockId = calendarBlockId,
        expectedUpdatedAt = expectedUpdatedAt,
        values = input.toIntentFingerprintValues()
    )

internal fun DeleteCalendarBlockCommand.semanticIntentFingerprint(): SchedulingMutationIntentFingerprint =
    SchedulingMutationIntentFingerprint.DeleteCalendarBlock(
        calendarBlockId = calendarBlockId,
        expectedUpdatedAt = expectedUpdatedAt
    )

/**
 * The command's interval order is discarded; WEEKLY_INTENT_ORDERING sets the order instead.
 */
private fun List<WeeklyScheduleIntervalCommand>.toWeeklyIntentFingerprints(): List<WeeklyScheduleIntervalIntentFingerprint> =
    map {
        WeeklyScheduleIntervalIntentFingerprint(
            id = it.id,
            weekdayRawValue = it.weekdayRawValue,
            startMinute = it.startMinute,
            endMinute = it.endMinute
        )
    }.sortedWith(WEEKLY_INTENT_ORDERING)

private fun List<DayOverrideIntervalCommand>.toOverrideIntentFingerprints(): List<DayOverrideIntervalIntentFingerprint> =
    map {
        DayOverrideIntervalIntentFingerprint(
            id = it.id,
            startMinute = it.startMinute,
            endMinute = it.endMinute
        )
    }.sortedWith(OVERRIDE_INTENT_ORDERING)

private fun CalendarBlockInput.toIntentFingerprintValues(): CalendarBlockIntentFingerprintValues =
    CalendarBlockIntentFingerprintValues(
        title = title,
        note = note,
        startsAt = startsAt,
        endsAt = endsAt,
        isAllDay = isAllDay,
        timeZoneIdentifier = timeZoneIdentifier
    )

/**
 * distinct runs before sorting, so two conflicts with the same source and interval, such as one
 * appointment reported twice, collapse into a single fingerprint.
 */
internal fun List<SchedulingConflict>.canonicalWarningFingerprints(): List<SchedulingWarningFingerprint> =
    this
        .map { warning ->
            SchedulingWarningFingerprint(
                source = warning.source.toWarningFingerprint(),
                interval = warning.interval
            )
        }
        .distinct()
        .sortedWith(WARNING_ORDERING)

private fun SchedulingConflictSource.toWarningFingerprint(): SchedulingWarningSourceFingerprint =
    when (this) {
        SchedulingConflictSource.OutsideWorkingHours -> SchedulingWarningSourceFingerprint.OutsideWorkingHours
        is SchedulingConflictSource.Appointment -> SchedulingWarningSourceFingerprint.Appointment(id)
        is SchedulingConflictSource.CalendarBlock -> SchedulingWarningSourceFingerprint.CalendarBlock(id)
    }

/**
 * The numeric prefix orders the source kinds first; ids are compared as text only within the same
 * kind.
 */
private fun SchedulingWarningSourceFingerprint.sortKey(): String =
    when (this) {
        SchedulingWarningSourceFingerprint.OutsideWorkingHours -> "0"
        is SchedulingWarningSourceFingerprint.Appointment -> "1-$id"
        is SchedulingWarningSourceFingerprint.CalendarBlock -> "2-$id"
    }
