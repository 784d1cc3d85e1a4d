/*
 * Loads the single active work schedule with its versions, day overrides and their intervals, and
 * classifies the result as Unconfigured, Invalid with a specific error, or Configured. Duplicate
 * checks run before any interval is loaded, and the zone is parsed and the resolver built only
 * after the snapshot is assembled.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixSchedulingWriteScope
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import app.velvitix.core.domain.scheduling.ScheduleDayOverrideSnapshot
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.domain.scheduling.WorkScheduleVersionSnapshot
import java.time.DateTimeException
import java.time.ZoneId

internal suspend fun VelvitixSchedulingWriteScope.readActiveWorkSchedule(): ActiveWorkScheduleRead {
    val schedules = getActiveWorkScheduleCandidates()
    // This check must come before singleOrNull, which returns null for both empty and multiple
    // lists, so two active schedules would otherwise be reported as Unconfigured.
    if (schedules.size > 1) return ActiveWorkScheduleRead.Invalid(
        ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_SCHEDULES,
    )
    val schedule = schedules.singleOrNull() ?: return ActiveWorkScheduleRead.Unconfigured
    val versions = getActiveWorkScheduleVersions(schedule.id)
    // A set drops repeated dates, so three versions with two sharing a date give a set of size 2
    // against a list of 3.
    if (versions.map { it.effectiveFromLocalDate }.toSet().size != versions.size) {
        return ActiveWorkScheduleRead.Invalid(ActiveWorkScheduleReadError.DUPLICATE_EFFECTIVE_DATE)
    }
    val overrides = getActiveScheduleDayOverrides(schedule.id)
    if (overrides.map { it.localDate }.toSet().size != overrides.size) {
        return ActiveWorkScheduleRead.Invalid(ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_OVERRIDES)
    }
    val snapshot = WorkScheduleSnapshot(
        schedule = schedule,
        versions = versions.map { version ->
            WorkScheduleVersionSnapshot(
                version = version,
                intervals = getActiveWorkScheduleIntervals(version.id),
            )
        },
        dayOverrides = overrides.map { override ->
            ScheduleDayOverrideSnapshot(
                dayOverride = override,
                intervals = getActiveScheduleDayOverrideIntervals(override.id),
            )
        },
    )
    // An unparseable zone identifier raises DateTimeException and is reported as an invalid
    // persisted model rather than thrown.
    val timeZone = try {
        ZoneId.of(schedule.timeZoneIdentifier)
    } catch (_: DateTimeException) {
        return ActiveWorkScheduleRead.Invalid(ActiveWorkScheduleReadError.INVALID_PERSISTED_MODEL)
    }
    // A null resolver is treated the same way as a bad zone.
    val resolver = PersistedScheduleAdapter.resolverOrNull(snapshot)
        ?: return ActiveWorkScheduleRead.Invalid(ActiveWorkScheduleReadError.INVALID_PERSISTED_MODEL)
    return ActiveWorkScheduleRead.Configured(snapshot, resolver, timeZone)
}
