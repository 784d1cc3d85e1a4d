/*
 * Builds the single active work schedule snapshot from database graph relations.
 * mapActiveGraphCandidates accepts at most one candidate graph and maps its schedule, its
 * non-deleted versions and its non-deleted day overrides; the private toActiveSnapshot helpers
 * also map each one's non-deleted intervals. Every list is sorted with a full tiebreak chain and
 * wrapped read-only, and the finished snapshot must yield a resolver from
 * PersistedScheduleAdapter. Any failure returns early, and structural problems are reported
 * through invalidAggregate.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.relation.ScheduleDayOverrideRelation
import app.velvitix.core.database.relation.WorkScheduleGraphRelation
import app.velvitix.core.database.relation.WorkScheduleVersionRelation
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import app.velvitix.core.domain.scheduling.ScheduleDayOverrideSnapshot
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.domain.scheduling.WorkScheduleVersionSnapshot
import java.util.Collections
import kotlin.comparisons.compareBy
import kotlinx.coroutines.flow.Flow

fun interface WorkScheduleSnapshotRepository {
    /**
     * Success(null) means no schedule is configured yet.
     */
    fun observeActiveSnapshot(): Flow<EntityMappingResult<WorkScheduleSnapshot?>>
}

fun mapActiveGraphCandidates(
    candidates: List<WorkScheduleGraphRelation>,
    cancellationCheckpoint: () -> Unit,
): EntityMappingResult<WorkScheduleSnapshot?> {
    // The checkpoint runs once before any mapping and is handed on to each mapAllEntities call and
    // to both toActiveSnapshot helpers.
    cancellationCheckpoint()
    // No candidate means no schedule; more than one active graph is an invalid aggregate.
    return when (candidates.size) {
        0 -> EntityMappingResult.Success(null)
        1 -> {
            val relation = candidates.single()
            val schedule = when (val mapped = relation.schedule.toDomain()) {
                is EntityMappingResult.Failure -> return mapped
                is EntityMappingResult.Success -> mapped.value
            }
            // A schedule that maps but is marked deleted is rejected as an invalid aggregate
            // rather than treated as no schedule.
            if (schedule.isDeleted) {
                return invalidAggregate()
            }
            // Only versions whose deletedAt is null are mapped. A failure in any version or its
            // intervals fails the whole snapshot.
            val versions = when (val mapped = mapAllEntities(
                relation.versions.filter { it.version.deletedAt == null },
                cancellationCheckpoint,
            ) { version -> version.toActiveSnapshot(cancellationCheckpoint) }) {
                is EntityMappingResult.Failure -> return mapped
                is EntityMappingResult.Success -> mapped.value
            }
            val dayOverrides = when (val mapped = mapAllEntities(
                relation.dayOverrides.filter { it.dayOverride.deletedAt == null },
                cancellationCheckpoint,
            ) { override -> override.toActiveSnapshot(cancellationCheckpoint) }) {
                is EntityMappingResult.Failure -> return mapped
                is EntityMappingResult.Success -> mapped.value
            }
            // Versions sort by effectiveFromLocalDate, then createdAt, then id string. So two
            // versions effective on the same date keep a fixed order: the earlier createdAt first,
            // and on equal createdAt the lower id string. Day overrides follow the same chain on
            // localDate.
            val snapshot = WorkScheduleSnapshot(
                schedule = schedule,
                versions = versions.immutableSorted(
                    compareBy<WorkScheduleVersionSnapshot>(
                        { it.version.effectiveFromLocalDate },
                        { it.version.createdAt },
                        { it.version.id.toString() },
                    ),
                ),
                dayOverrides = dayOverrides.immutableSorted(
                    compareBy<ScheduleDayOverrideSnapshot>(
                        { it.dayOverride.localDate },
                        { it.dayOverride.createdAt },
                        { it.dayOverride.id.toString() },
                    ),
                ),
            )
            // The assembled snapshot is kept only if PersistedScheduleAdapter can build a resolver
            // for it. A null resolver turns an otherwise mapped graph into an invalid aggregate.
            if (PersistedScheduleAdapter.resolverOrNull(snapshot) == null) {
                invalidAggregate()
            } else {
                EntityMappingResult.Success(snapshot)
            }
        }
        else -> invalidAggregate()
    }
}

/**
 * Maps one version and its non-deleted intervals; a version failure skips interval mapping.
 * Intervals sort by weekday sortIndex, startMinute, endMinute, createdAt and id string. On the
 * same weekday an interval with startMinute 540 precedes one with 780, and equal starts fall back
 * to endMinute.
 */
private fun WorkScheduleVersionRelation.toActiveSnapshot(
    cancellationCheckpoint: () -> Unit,
): EntityMappingResult<WorkScheduleVersionSnapshot> =
    when (val mappedVersion = version.toDomain()) {
        is EntityMappingResult.Failure -> mappedVersion
        is EntityMappingResult.Success -> when (val mappedIntervals = mapAllEntities(
            intervals.filter { it.deletedAt == null },
            cancellationCheckpoint,
        ) { it.toDomain() }) {
            is EntityMappingResult.Failure -> mappedIntervals
            is EntityMappingResult.Success -> EntityMappingResult.Success(
                WorkScheduleVersionSnapshot(
                    version = mappedVersion.value,
                    intervals = mappedIntervals.value.immutableSorted(
                        compareBy<WorkScheduleInterval>(
                            { it.weekday.sortIndex },
                            WorkScheduleInterval::startMinute,
                            WorkScheduleInterval::endMinute,
                            WorkScheduleInterval::createdAt,
                            { it.id.toString() },
                        ),
                    ),
                ),
            )
        }
    }

/**
 * Same shape as the version helper, for one day override, but the interval order has no weekday
 * key: startMinute, endMinute, createdAt, then id string.
 */
private fun ScheduleDayOverrideRelation.toActiveSnapshot(
    cancellationCheckpoint: () -> Unit,
): EntityMappingResult<ScheduleDayOverrideSnapshot> =
    when (val mappedOverride = dayOverride.toDomain()) {
        is EntityMappingResult.Failure -> mappedOverride
        is EntityMappingResult.Success -> when (val mappedIntervals = mapAllEntities(
            intervals.filter { it.deletedAt == null },
            cancellationCheckpoint,
        ) { it.toDomain() }) {
            is EntityMappingResult.Failure -> mappedIntervals
            is EntityMappingResult.Success -> EntityMappingResult.Success(
                ScheduleDayOverrideSnapshot(
                    dayOverride = mappedOverride.value,
                    intervals = mappedIntervals.value.immutableSorted(
                        compareBy<ScheduleDayOverrideInterval>(
                            ScheduleDayOverrideInterval::startMinute,
                            ScheduleDayOverrideInterval::endMinute,
                            ScheduleDayOverrideInterval::createdAt,
                            { it.id.toString() },
                        ),
                    ),
                ),
            )
        }
    }

/**
 * Shared failure for a deleted schedule, more than one candidate, or a snapshot without a
 * resolver, all reported as InvalidModel of WORK_SCHEDULE.
 */
private fun invalidAggregate(): EntityMappingResult.Failure = EntityMappingResult.Failure(
    EntityMappingError.InvalidModel(modelType = PersistedModelType.WORK_SCHEDULE),
)

/**
 * sortedWith returns a new, stably sorted list. That list is then wrapped read-only, so the
 * snapshot's lists cannot be changed through the returned reference.
 */
private fun <Value> List<Value>.immutableSorted(
    comparator: Comparator<in Value>,
): List<Value> = Collections.unmodifiableList(sortedWith(comparator))
