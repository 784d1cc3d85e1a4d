package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.domain.scheduling.WorkScheduleVersionSnapshot
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

internal fun SchedulingSnapshotState.toWorkScheduleUiState(now: Instant): WorkScheduleUiState =
    when (this) {
        SchedulingSnapshotState.Loading -> WorkScheduleUiState.Loading
        SchedulingSnapshotState.Error -> WorkScheduleUiState.Error()
        is SchedulingSnapshotState.Ready ->
            snapshot?.toUiState(now) ?: WorkScheduleUiState.Unconfigured
    }

private fun WorkScheduleSnapshot.toUiState(now: Instant): WorkScheduleUiState {
    // An unknown zone identifier or an unconvertible instant yields Error, because "today" cannot
    // be placed without them.
    val zone = zoneIdOrNull(schedule.timeZoneIdentifier) ?: return WorkScheduleUiState.Error()
    val today = ScheduleDate.fromInstantOrNull(now, zone) ?: return WorkScheduleUiState.Error()
    // Versions whose effective date does not parse fall in neither list. Current is the latest
    // version starting on or before today; the others are listed earliest first.
    return WorkScheduleUiState.Content(
        currentVersion = versions
            .filter { snapshot -> snapshot.localDateOrNull()?.let { it <= today } == true }
            .maxByOrNull { snapshot -> snapshot.version.effectiveFromLocalDate }
            ?.toUiModel(),
        futureVersions = versions
            .filter { snapshot -> snapshot.localDateOrNull()?.let { it > today } == true }
            .sortedBy { snapshot -> snapshot.version.effectiveFromLocalDate }
            .map(WorkScheduleVersionSnapshot::toUiModel),
    )
}

/**
 * Callers pass only versions whose date parsed, so an unparseable date here throws.
 */
private fun WorkScheduleVersionSnapshot.toUiModel(): WorkScheduleVersionUiModel =
    WorkScheduleVersionUiModel(
        id = version.id,
        effectiveFrom = checkNotNull(localDateOrNull()),
        days = ScheduleWeekday.entries.map { weekday ->
            val drafts = intervals
                .filter { !it.isDeleted && it.weekday == weekday }
                .sortedWith(compareBy(WorkScheduleInterval::startMinute, WorkScheduleInterval::endMinute, { it.id.toString() }))
                .map { ScheduleIntervalDraft(it.id, it.startMinute, it.endMinute) }
            // A day counts as working exactly when it keeps at least one non-deleted interval.
            WorkScheduleDayDraft(weekday = weekday, isWorking = drafts.isNotEmpty(), intervals = drafts)
        },
    )

internal fun WorkScheduleVersionSnapshot.localDateOrNull(): ScheduleDate? =
    ScheduleDate.fromCanonicalOrNull(version.effectiveFromLocalDate)

/**
 * If nothing has started yet, falls back to the latest version overall. Returns null only when
 * there are no versions.
 */
internal fun WorkScheduleSnapshot.activeOrLastVersion(today: ScheduleDate): WorkScheduleVersionSnapshot? =
    versions
        .filter { snapshot -> snapshot.localDateOrNull()?.let { it <= today } == true }
        .maxByOrNull { snapshot -> snapshot.version.effectiveFromLocalDate }
        ?: versions.maxByOrNull { snapshot -> snapshot.version.effectiveFromLocalDate }

// True when the persisted snapshot already holds exactly the saved version and its intervals.
internal fun WorkScheduleSnapshot.containsCommitted(saved: WorkScheduleEditorSavedSnapshot): Boolean {
    if (
        schedule.id != saved.scheduleId ||
        schedule.timeZoneIdentifier != saved.draft.zoneId.id
    ) return false
    // A missing or duplicated version id counts as not committed.
    val target = versions.singleOrNull { it.version.id == saved.versionId } ?: return false
    if (
        target.version.workScheduleId != saved.scheduleId ||
        target.version.effectiveFromLocalDate != saved.draft.effectiveFrom.canonicalValue
    ) {
        return false
    }
    val persistedCommands = target.intervals
        .filter { !it.isDeleted }
        .map { interval ->
            WeeklyScheduleIntervalCommand(
                id = interval.id,
                weekdayRawValue = interval.weekday.rawValue,
                startMinute = interval.startMinute,
                endMinute = interval.endMinute,
            )
        }
    // Sorting both sides by id makes the check ignore interval order. Deleted rows are already
    // excluded.
    return persistedCommands.sortedBy { it.id.toString() } ==
        saved.draft.weeklyIntervalCommands.sortedBy { it.id.toString() }
}

internal fun WorkScheduleEditorSavedSnapshot.toReady(
    earliestDate: ScheduleDate,
    savedVersionId: UUID? = null,
): WorkScheduleEditorUiState.Ready =
    WorkScheduleEditorUiState.Ready(
        draft = draft,
        canChangeDate = replacingVersionId == null,
        earliestEffectiveDate = earliestDate,
        savedVersionId = savedVersionId,
    )

internal fun nextAvailableEffectiveDate(snapshot: WorkScheduleSnapshot?, today: ScheduleDate): ScheduleDate {
    val takenDates = snapshot?.versions.orEmpty()
        .mapTo(mutableSetOf()) { it.version.effectiveFromLocalDate }
    var candidate = today
    // Steps past taken dates: if today and tomorrow are used, the day after is returned.
    while (candidate.canonicalValue in takenDates) {
        // If the calendar range runs out, falls back to today even when it is taken.
        candidate = candidate.plusDaysOrNull(1) ?: return today
    }
    return candidate
}

internal fun zoneIdOrNull(identifier: String): ZoneId? =
    runCatching { ZoneId.of(identifier) }.getOrNull()
