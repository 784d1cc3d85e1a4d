package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.feature.scheduling.domain.WeeklyScheduleIntervalCommand
import java.time.Instant
import java.util.UUID

/**
 * Every interval gets the same now for createdAt and updatedAt; an unknown weekdayRawValue throws
 * IllegalStateException from checkNotNull.
 */
internal fun List<WeeklyScheduleIntervalCommand>.toModels(
    versionId: UUID,
    now: Instant,
) = map { command ->
    WorkScheduleInterval(
        id = command.id,
        scheduleVersionId = versionId,
        weekday = checkNotNull(ScheduleWeekday.fromRawValue(command.weekdayRawValue)),
        startMinute = command.startMinute,
        endMinute = command.endMinute,
        createdAt = now,
        updatedAt = now,
    )
}

// True when the persisted intervals have unique ids and each command has a live interval with the same values.
internal fun List<WorkScheduleInterval>.matches(
    commands: List<WeeklyScheduleIntervalCommand>,
) = size == commands.size && associateBy { it.id }.let { existing ->
    existing.size == size &&
        if (commands.isEmpty()) {
            // Equal sizes mean no persisted intervals here, so an empty command list matches only
            // an empty list.
            true
        } else {
            // A command id with no row or a deleted row fails; two rows sharing one id already
            // fail above, as the map holds 1 entry against size 2.
            commands.all { command ->
                existing[command.id]?.let { row ->
                    !row.isDeleted &&
                        row.weekday.rawValue == command.weekdayRawValue &&
                        row.startMinute == command.startMinute &&
                        row.endMinute == command.endMinute
                } ?: false
            }
        }
}

/**
 * The when is exhaustive over the enum, so a new read error needs its own rejection here before
 * this compiles.
 */
internal fun invalidRead(
    error: ActiveWorkScheduleReadError,
): VelvitixTransactionDecision.Rollback<WorkScheduleMutationRejection> =
    rollback(
        when (error) {
            ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_SCHEDULES ->
                WorkScheduleMutationRejection.MultipleActiveSchedules

            ActiveWorkScheduleReadError.DUPLICATE_EFFECTIVE_DATE ->
                WorkScheduleMutationRejection.DuplicateEffectiveDate

            ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_OVERRIDES ->
                WorkScheduleMutationRejection.MultipleActiveOverrides

            ActiveWorkScheduleReadError.INVALID_PERSISTED_MODEL ->
                WorkScheduleMutationRejection.InvalidPersistedModel
        },
    )

internal fun rollback(
    rejection: WorkScheduleMutationRejection,
): VelvitixTransactionDecision.Rollback<WorkScheduleMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

internal fun <Value> rejected(
    rejection: WorkScheduleMutationRejection,
): VelvitixTransactionResult<Value, WorkScheduleMutationRejection> =
    VelvitixTransactionResult.Rejected(rejection)
