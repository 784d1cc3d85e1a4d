/*
 * Holds the editable state of one calendar block and derives from it the validation result, the
 * save input and the all-day dates. Each change method returns a new copy, or null when a date,
 * zone or instant step fails, so callers check for null rather than catch. An all-day range runs
 * from the start of its first day to the start of the day after its last day in zoneId, so the
 * inclusive end date is read one nanosecond before endsAt. A draft begins either in create, at a
 * rounded time taken from the clock, or in from, which copies a stored block.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.scheduling.domain.CalendarBlockInput

import java.time.Clock
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.min

data class CalendarBlockEditorDraft(
    val title: String,
    val note: String,
    val startsAt: Instant,
    val endsAt: Instant,
    val isAllDay: Boolean,
    val zoneId: ZoneId
) {
    /**
     * Checks run in this order and only the first failure is reported, so an empty title hides a
     * bad range or an unsupported zone.
     */
    val validation: CalendarBlockDraftValidation
        get() = when {
            DomainText.required(title) == null -> CalendarBlockDraftValidation.TitleRequired
            startsAt >= endsAt -> CalendarBlockDraftValidation.EndMustBeAfterStart
            !zoneId.isPersistableSchedulingZoneId() -> CalendarBlockDraftValidation.UnsupportedTimeZone
            else -> CalendarBlockDraftValidation.Valid
        }

    val isValid: Boolean
        get() = validation == CalendarBlockDraftValidation.Valid

    val calendarBlockInput: CalendarBlockInput
        get() = CalendarBlockInput(
            title = title,
            note = note,
            startsAt = startsAt,
            endsAt = endsAt,
            isAllDay = isAllDay,
            timeZoneIdentifier = zoneId.id
        )

    /**
     * Null for timed drafts and for empty or reversed ranges; otherwise the date of startsAt in
     * zoneId.
     */
    val allDayStartDate: ScheduleDate?
        get() {
            if (!isAllDay || startsAt >= endsAt) return null
            return ScheduleDate.fromInstantOrNull(startsAt, zoneId)
        }

    val allDayInclusiveEndDate: ScheduleDate?
        get() {
            if (!isAllDay || startsAt >= endsAt) return null
            // endsAt is exclusive: an all-day block for Mar 3 ends at Mar 4 00:00, and one
            // nanosecond earlier falls on Mar 3. Date or overflow errors give null, and any other
            // error is rethrown.
            val inclusiveEndInstant = runCatching { endsAt.minusNanos(1) }
                .getOrElse { error ->
                    when (error) {
                        is DateTimeException,
                        is ArithmeticException -> return null
                        else -> throw error
                    }
                }
            return ScheduleDate.fromInstantOrNull(inclusiveEndInstant, zoneId)
        }

    /**
     * Switches between timed and all-day in displayZoneId, which also becomes the draft's zone.
     * Returns this unchanged when the flag already matches.
     */
    fun withAllDay(
        enabled: Boolean,
        displayZoneId: ZoneId,
        clock: Clock
    ): CalendarBlockEditorDraft? {
        if (enabled == isAllDay) return this
        return if (enabled) {
            val startDate = ScheduleDate.fromInstantOrNull(startsAt, displayZoneId) ?: return null
            // A zero or reversed range, or an end date that cannot be computed, falls back to the
            // start date, which gives a one-day block.
            val inclusiveEndDate = if (endsAt > startsAt) {
                val inclusiveEndInstant = runCatching { endsAt.minusNanos(1) }
                    .getOrElse { error ->
                        when (error) {
                            is DateTimeException,
                            is ArithmeticException -> return null
                            else -> throw error
                        }
                    }
                ScheduleDate.fromInstantOrNull(inclusiveEndInstant, displayZoneId)
            } else {
                startDate
            } ?: startDate
            // The zone is switched first, so withAllDayRange computes the day boundaries in
            // displayZoneId.
            copy(zoneId = displayZoneId).withAllDayRange(
                startDate = startDate,
                inclusiveEndDate = maxOf(startDate, inclusiveEndDate)
            )
        } else {
            // Leaving all-day keeps only the start date: the time becomes the rounded default and
            // the length one hour, so the old end date is dropped.
            val startDate = ScheduleDate.fromInstantOrNull(startsAt, displayZoneId) ?: return null
            val startInstant = defaultStartInstant(startDate, displayZoneId, clock) ?: return null
            val endInstant = startInstant.plusOneHourOrNull() ?: return null
            copy(
                startsAt = startInstant,
                endsAt = endInstant,
                isAllDay = false,
                zoneId = displayZoneId
            )
        }
    }

    /**
     * Works on any draft and always sets isAllDay. Start Mar 3 and end Mar 5 give Mar 3 00:00 to
     * Mar 6 00:00 in zoneId; an end before the start is clamped to the start.
     */
    fun withAllDayRange(
        startDate: ScheduleDate,
        inclusiveEndDate: ScheduleDate
    ): CalendarBlockEditorDraft? {
        val resolvedEndDate = maxOf(startDate, inclusiveEndDate)
        val newStartsAt = startDate.startOfDayOrNull(zoneId) ?: return null
        val newEndsAt = resolvedEndDate.plusDaysOrNull(1)?.startOfDayOrNull(zoneId) ?: return null
        // Rejects a computed range whose end is not after its start.
        if (newStartsAt >= newEndsAt) return null
        return copy(
            startsAt = newStartsAt,
            endsAt = newEndsAt,
            isAllDay = true
        )
    }

    /**
     * Moves only the first day. The old end is kept while it is still after the new start;
     * otherwise the block shrinks to that single day. Null for timed drafts.
     */
    fun withAllDayStartDate(value: ScheduleDate): CalendarBlockEditorDraft? {
        if (!isAllDay) return null
        val newStartsAt = value.startOfDayOrNull(zoneId) ?: return null
        val newEndsAt = if (endsAt <= newStartsAt) {
            value.plusDaysOrNull(1)?.startOfDayOrNull(zoneId) ?: return null
        } else {
            endsAt
        }
        if (newStartsAt >= newEndsAt) return null
        return copy(startsAt = newStartsAt, endsAt = newEndsAt)
    }

    /**
     * Needs a valid all-day draft, through allDayStartDate; an end date before the start yields a
     * one-day block.
     */
    fun withAllDayInclusiveEndDate(value: ScheduleDate): CalendarBlockEditorDraft? {
        val startDate = allDayStartDate ?: return null
        return withAllDayRange(startDate, maxOf(startDate, value))
    }

    companion object {
        private val DEFAULT_DURATION = Duration.ofHours(1)
        private const val ROUNDING_INCREMENT_MINUTES = 15
        private const val MINUTES_PER_HOUR = 60
        /**
         * 1380 minutes, that is 23:00, the latest start that still fits a one-hour default block
         * inside the day.
         */
        private const val LATEST_DEFAULT_START_MINUTE =
            (24 * MINUTES_PER_HOUR) - 60

        /**
         * Builds a blank timed draft on initialDate, one hour long; null if the start or end
         * instant cannot be built.
         */
        fun create(
            initialDate: ScheduleDate,
            zoneId: ZoneId,
            clock: Clock
        ): CalendarBlockEditorDraft? {
            val startInstant = defaultStartInstant(initialDate, zoneId, clock) ?: return null
            val endInstant = startInstant.plusOneHourOrNull() ?: return null
            return CalendarBlockEditorDraft(
                title = "",
                note = "",
                startsAt = startInstant,
                endsAt = endInstant,
                isAllDay = false,
                zoneId = zoneId
            )
        }

        /**
         * Deleted blocks and zone identifiers that cannot be parsed give null; a missing note
         * becomes an empty string.
         */
        fun from(calendarBlock: CalendarBlock): CalendarBlockEditorDraft? {
            if (calendarBlock.isDeleted) return null
            val zoneId = runCatching { ZoneId.of(calendarBlock.timeZoneIdentifier) }
                .getOrElse { error ->
                    when (error) {
                        is DateTimeException -> return null
                        else -> throw error
                    }
                }
            return CalendarBlockEditorDraft(
                title = calendarBlock.title,
                note = calendarBlock.note.orEmpty(),
                startsAt = calendarBlock.startsAt,
                endsAt = calendarBlock.endsAt,
                isAllDay = calendarBlock.isAllDay,
                zoneId = zoneId
            )
        }

        // Current time rounded up to the next increment, capped so a default block still fits in the day.
        private fun defaultStartInstant(
            initialDate: ScheduleDate,
            zoneId: ZoneId,
            clock: Clock
        ): Instant? = runCatching {
            // Only the clock's time of day in zoneId is used; the date comes from initialDate.
            val nowInZone = clock.instant().atZone(zoneId)
            val totalMinutes = nowInZone.hour * MINUTES_PER_HOUR + nowInZone.minute
            // Rounds up to a multiple of 15: 09:07 is 547 minutes, (547 + 14) / 15 = 37, and 37 ×
            // 15 = 555, which is 09:15. Exact multiples stay as they are.
            val roundedMinutes = ((totalMinutes + ROUNDING_INCREMENT_MINUTES - 1) /
                ROUNDING_INCREMENT_MINUTES) * ROUNDING_INCREMENT_MINUTES
            // At 23:50 the rounding gives 1440, which is capped to 1380, so the start is 23:00.
            val startMinute = min(roundedMinutes, LATEST_DEFAULT_START_MINUTE)
            LocalDate.of(initialDate.year, initialDate.month, initialDate.day)
                .atTime(
                    LocalTime.of(
                        startMinute / MINUTES_PER_HOUR,
                        startMinute % MINUTES_PER_HOUR
                    )
                )
                .atZone(zoneId)
                .toInstant()
        }.getOrElse { error ->
            when (error) {
                is DateTimeException,
                is ArithmeticException -> null
                else -> throw error
            }
        }

        /**
         * Null when adding an hour goes past the range of Instant, for example near Instant.MAX.
         */
        private fun Instant.plusOneHourOrNull(): Instant? = runCatching {
            plus(DEFAULT_DURATION)
        }.getOrElse { error ->
            when (error) {
                is DateTimeException,
                is ArithmeticException -> null
                else -> throw error
            }
        }
    }
}
