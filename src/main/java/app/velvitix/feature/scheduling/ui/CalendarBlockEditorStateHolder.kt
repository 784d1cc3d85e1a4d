package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.ScheduleDate
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

private fun CalendarBlockEditorSavedSnapshot.toReady(
    displayZoneId: ZoneId,
    isSaved: Boolean = false,
    isDeleted: Boolean = false
): CalendarBlockEditorUiState.Ready {
    return CalendarBlockEditorUiState.Ready(
        mode = when (request) {
            is CalendarBlockEditorRequest.Create -> CalendarBlockEditorMode.CREATE
            is CalendarBlockEditorRequest.Edit -> CalendarBlockEditorMode.EDIT
        },
        draft = draft,
        displayZoneId = displayZoneId,
        isSaved = isSaved,
        isDeleted = isDeleted
    )
}

/**
 * Compares through DomainText so text that normalises the same counts as equal. A deleted block
 * never matches.
 */
private fun CalendarBlock.matches(draft: CalendarBlockEditorDraft): Boolean {
    return !isDeleted &&
        title == DomainText.required(draft.title) &&
        note == DomainText.optional(draft.note) &&
        startsAt == draft.startsAt &&
        endsAt == draft.endsAt &&
        isAllDay == draft.isAllDay &&
        timeZoneIdentifier == draft.zoneId.id
}

/**
 * Replaces the calendar date but keeps the wall-clock time in zoneId. Returns null on an
 * impossible date such as February 30, or an out-of-range instant. A time skipped by a DST gap
 * moves forward by the gap.
 */
private fun Instant.withDateOrNull(value: ScheduleDate, zoneId: ZoneId): Instant? {
    return try {
        LocalDate.of(value.year, value.month, value.day)
            .atTime(atZone(zoneId).toLocalTime())
            .atZone(zoneId)
            .toInstant()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}

/**
 * Replaces the time of day on the same local date, dropping seconds and nanos so times stay whole
 * minutes.
 */
private fun Instant.withTimeOrNull(value: LocalTime, zoneId: ZoneId): Instant? {
    return try {
        atZone(zoneId).toLocalDate()
            .atTime(value.withSecond(0).withNano(0))
            .atZone(zoneId)
            .toInstant()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}
