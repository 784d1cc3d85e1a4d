package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.feature.scheduling.domain.DayOverrideIntervalCommand
import java.time.Instant
import java.util.UUID

/**
 * Every interval gets the same timestamp for createdAt and updatedAt. Ids come from the commands,
 * and all intervals are tied to the given overrideId.
 */
internal fun List<DayOverrideIntervalCommand>.toModels(
    overrideId: UUID,
    now: Instant,
): List<ScheduleDayOverrideInterval> =
    map { interval ->
        ScheduleDayOverrideInterval(
            id = interval.id,
            overrideId = overrideId,
            startMinute = interval.startMinute,
            endMinute = interval.endMinute,
            createdAt = now,
            updatedAt = now,
        )
    }

/**
 * True only for the same count, distinct persisted ids, and an undeleted persisted interval with
 * the same minutes for every command id. Order does not matter.
 */
internal fun List<ScheduleDayOverrideInterval>.matches(commands: List<DayOverrideIntervalCommand>): Boolean {
    if (size != commands.size) return false

    // associateBy keeps the last entry for a repeated id. For example, persisted ids [a, a]
    // against commands [a, b] give a map of size 1, not 2, so the result is false.
    val active = associateBy(ScheduleDayOverrideInterval::id)
    return active.size == size && commands.all { command ->
        val persisted = active[command.id] ?: return false
        !persisted.isDeleted &&
            persisted.startMinute == command.startMinute &&
            persisted.endMinute == command.endMinute
    }
}

internal fun invalidOverrideRead(
    error: ActiveWorkScheduleReadError,
): VelvitixTransactionDecision.Rollback<ScheduleDayOverrideMutationRejection> = rollback(
    when (error) {
        // The when is exhaustive over the enum, so adding a read error will not compile until it
        // is mapped here.
        ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_SCHEDULES -> ScheduleDayOverrideMutationRejection.MultipleActiveSchedules
        ActiveWorkScheduleReadError.DUPLICATE_EFFECTIVE_DATE -> ScheduleDayOverrideMutationRejection.DuplicateEffectiveDate
        ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_OVERRIDES -> ScheduleDayOverrideMutationRejection.MultipleActiveOverrides
        ActiveWorkScheduleReadError.INVALID_PERSISTED_MODEL -> ScheduleDayOverrideMutationRejection.InvalidPersistedModel
    },
)

internal fun rollback(
    rejection: ScheduleDayOverrideMutationRejection,
): VelvitixTransactionDecision.Rollback<ScheduleDayOverrideMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

internal fun <Value> rejected(
    rejection: ScheduleDayOverrideMutationRejection,
): VelvitixTransactionResult<Value, ScheduleDayOverrideMutationRejection> =
    VelvitixTransactionResult.Rejected(rejection)
