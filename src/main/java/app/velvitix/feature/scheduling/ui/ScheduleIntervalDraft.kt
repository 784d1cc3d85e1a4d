/*
 * Holds one editable time interval in minutes from the start of the day, plus pure list helpers:
 * formatting a minute as 24-hour text, checking a zone id, appending a default interval after the
 * latest end, removing or updating one by id, and finding duplicate ids or overlaps. The add,
 * remove and update helpers return the receiver unchanged when their conditions fail or nothing
 * would change.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.common.id.UuidGenerator
import java.time.ZoneId
import java.util.UUID

data class ScheduleIntervalDraft(
    val id: UUID,
    val startMinute: Int,
    val endMinute: Int,
)

/**
 * Minutes 0..1440 become zero-padded 24-hour text, with 1440 as 24:00; e.g. 545 splits into 9 and
 * 5, giving 09:05. Anything outside the range yields null.
 */
internal fun formatScheduleMinute24Hour(minute: Int): String? {
    if (minute !in 0..1440) return null
    if (minute == 1440) return "24:00"

    val hour = minute / MINUTES_PER_HOUR
    val remainingMinute = minute % MINUTES_PER_HOUR
    return "${hour.toString().padStart(2, '0')}:${remainingMinute.toString().padStart(2, '0')}"
}

/**
 * Compared by id string against the zone ids that were available when the set below was
 * initialized.
 */
internal fun ZoneId.isPersistableSchedulingZoneId(): Boolean =
    id in PERSISTABLE_SCHEDULING_ZONE_IDS

/**
 * An empty list can always add. Otherwise the latest end plus the 30-minute gap must stay below
 * 1439: a latest end of 1380 gives 1410 and allows adding, while 1409 gives 1439 and does not.
 * toLong keeps the sum from overflowing.
 */
internal fun List<ScheduleIntervalDraft>.canAddScheduleInterval(): Boolean {
    val lastMinute = maxOfOrNull { it.endMinute } ?: return true
    return lastMinute.toLong() + DEFAULT_INTERVAL_GAP_MINUTES < MAX_NEW_INTERVAL_MINUTE
}

internal fun List<ScheduleIntervalDraft>.withAddedScheduleInterval(
    uuidGenerator: UuidGenerator,
): List<ScheduleIntervalDraft> {
    if (!canAddScheduleInterval()) return this

    // Example: an empty list starts from 540, giving 570 to 630; a latest end of 1400 gives start
    // 1430 and an end capped at 1439.
    val previousEnd = maxOfOrNull { it.endMinute } ?: DEFAULT_START_MINUTE
    val start = minOf(
        previousEnd + DEFAULT_INTERVAL_GAP_MINUTES,
        MAX_NEW_INTERVAL_MINUTE,
    )
    val end = minOf(
        start + DEFAULT_ADDED_INTERVAL_DURATION_MINUTES,
        MAX_NEW_INTERVAL_MINUTE,
    )

    if (previousEnd > start || start >= end) return this

    return this + ScheduleIntervalDraft(
        id = uuidGenerator.generate(),
        startMinute = start,
        endMinute = end,
    )
}

internal fun List<ScheduleIntervalDraft>.withRemovedScheduleInterval(
    intervalId: UUID,
): List<ScheduleIntervalDraft> {
    // The last remaining interval is never removed, and an unknown id leaves the list as it is.
    if (size <= 1 || none { it.id == intervalId }) return this
    return filterNot { it.id == intervalId }
}

internal fun List<ScheduleIntervalDraft>.withUpdatedScheduleInterval(
    intervalId: UUID,
    startMinute: Int,
    endMinute: Int,
): List<ScheduleIntervalDraft> {
    val changed = firstOrNull { it.id == intervalId } ?: return this
    if (changed.startMinute == startMinute && changed.endMinute == endMinute) return this

    return map { interval ->
        if (interval.id != intervalId) {
            interval
        } else {
            interval.copy(
                startMinute = startMinute,
                endMinute = endMinute,
            )
        }
    }
}

internal fun List<ScheduleIntervalDraft>.duplicateIntervalIdOrNull(): UUID? {
    val seen = mutableSetOf<UUID>()
    // add returns false for an id already seen, so this returns the first repeated id, or null
    // when all ids are distinct.
    return firstOrNull { !seen.add(it.id) }?.id
}

/**
 * After sorting, only neighbours are compared; an interval ending exactly where the next one
 * starts is not an overlap, so 540-600 and 600-660 pass while 540-610 and 600-660 are returned.
 */
internal fun List<ScheduleIntervalDraft>.overlappingPairOrNull():
    Pair<ScheduleIntervalDraft, ScheduleIntervalDraft>? =
    sortedWith(SCHEDULE_INTERVAL_ORDERING)
        .zipWithNext()
        .firstOrNull { (previous, next) -> previous.endMinute > next.startMinute }

/**
 * The id string breaks ties between equal starts and ends, so the result does not depend on the
 * input order.
 */
internal val SCHEDULE_INTERVAL_ORDERING: Comparator<ScheduleIntervalDraft> =
    compareBy<ScheduleIntervalDraft> { it.startMinute }
        .thenBy { it.endMinute }
        .thenBy { it.id.toString() }

private val PERSISTABLE_SCHEDULING_ZONE_IDS: Set<String> =
    ZoneId.getAvailableZoneIds()

private const val MINUTES_PER_HOUR = 60
internal const val DEFAULT_START_MINUTE = 9 * MINUTES_PER_HOUR
internal const val DEFAULT_END_MINUTE = 18 * MINUTES_PER_HOUR
private const val DEFAULT_INTERVAL_GAP_MINUTES = 30
private const val DEFAULT_ADDED_INTERVAL_DURATION_MINUTES = 60
private const val MAX_NEW_INTERVAL_MINUTE = 1439
