/*
 * Creates, replaces or removes the single override on one date of the active work schedule, each
 * inside one write transaction. A public entry point validates the raw command first and returns
 * Rejected at once if it is invalid, so no transaction is opened. Otherwise the private overload
 * runs in the write scope. It re-reads the active schedule, checks ids and computes the warnings
 * the change would cause on that date. Only after every check passes does it soft-delete old rows,
 * move the schedule's updatedAt and insert new rows. Every refusal inside the transaction is a
 * Rollback decision built by the top-level helpers.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.ScheduleDayOverrideSnapshot
import app.velvitix.core.domain.scheduling.SchedulingConflict
import app.velvitix.core.domain.scheduling.SchedulingConflictDetector
import app.velvitix.core.domain.scheduling.WorkScheduleResolver
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.scheduling.domain.DayOverrideIntervalCommand
import app.velvitix.feature.scheduling.domain.RemoveScheduleDayOverrideCommand
import app.velvitix.feature.scheduling.domain.RemoveScheduleDayOverrideCommit
import app.velvitix.feature.scheduling.domain.RemoveScheduleDayOverrideOutcome
import app.velvitix.feature.scheduling.domain.SaveScheduleDayOverrideCommand
import app.velvitix.feature.scheduling.domain.SaveScheduleDayOverrideCommit
import app.velvitix.feature.scheduling.domain.SaveScheduleDayOverrideOutcome
import app.velvitix.feature.scheduling.domain.SchedulingMutationIntentFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidation
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidator
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import app.velvitix.feature.scheduling.domain.SchedulingWarningPolicy
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Ids come from the commands, so save checks them for clashes before inserting. createdAt and
 * updatedAt both get the single transaction time.
 */
internal fun List<DayOverrideIntervalCommand>.toModels(
    overrideId: UUID,
    now: Instant,
): List<ScheduleDayOverrideInterval> =
    map { interval ->
        ScheduleDayOverrideInterval(
            id = interval.id,
            dayOverrideId = overrideId,
            startMinute = interval.startMinute,
            endMinute = interval.endMinute,
            createdAt = now,
            updatedAt = now,
        )
    }

/**
 * Decides whether an override's stored intervals are exactly what a command asks for, so a resent
 * save counts as already committed. Lookup is by id, so order does not matter. For example, stored
 * [A 60-120, B 180-240] matches commands [B 180-240, A 60-120] but not [A 60-125]. An empty stored
 * list matches only an empty command list.
 */
internal fun List<ScheduleDayOverrideInterval>.matches(commands: List<DayOverrideIntervalCommand>): Boolean {
    if (size != commands.size) return false

    // If two stored rows share an id, the map is smaller than the list, and the size check fails
    // the match.
    val active = associateBy(ScheduleDayOverrideInterval::id)
    return active.size == size && commands.all { command ->
        val persisted = active[command.id] ?: return false
        // A deleted row is refused even when its minutes agree.
        !persisted.isDeleted &&
            persisted.startMinute == command.startMinute &&
            persisted.endMinute == command.endMinute
    }
}

/**
 * Maps each read error to the rejection of the same meaning, wrapped as a rollback. With no else
 * branch, a new error value must get its own branch here before this compiles.
 */
internal fun invalidOverrideRead(
    error: ActiveWorkScheduleReadError,
): VelvitixTransactionDecision.Rollback<ScheduleDayOverrideMutationRejection> = rollback(
    when (error) {
        ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_SCHEDULES -> ScheduleDayOverrideMutationRejection.MultipleActiveSchedules
        ActiveWorkScheduleReadError.DUPLICATE_EFFECTIVE_DATE -> ScheduleDayOverrideMutationRejection.DuplicateEffectiveDate
        ActiveWorkScheduleReadError.MULTIPLE_ACTIVE_OVERRIDES -> ScheduleDayOverrideMutationRejection.MultipleActiveOverrides
        ActiveWorkScheduleReadError.INVALID_PERSISTED_MODEL -> ScheduleDayOverrideMutationRejection.InvalidPersistedModel
    },
)

/**
 * Inside a transaction a refusal is a Rollback decision; before any transaction starts it is a
 * Rejected result (see `rejected`).
 */
internal fun rollback(
    rejection: ScheduleDayOverrideMutationRejection,
): VelvitixTransactionDecision.Rollback<ScheduleDayOverrideMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

/**
 * Used only when validation fails, before `transactionRunner.write` is called.
 */
internal fun <Value> rejected(
    rejection: ScheduleDayOverrideMutationRejection,
): VelvitixTransactionResult<Value, ScheduleDayOverrideMutationRejection> =
    VelvitixTransactionResult.Rejected(rejection)

/**
 * Ids come from `generateId` through `newId`, so a caller can fix override and interval ids in a
 * command up front. Resending that same command then reaches the already-committed path in save.
 */
class ScheduleDayOverrideMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateId: () -> UUID,
) {
    fun newId(): UUID = generateId()

    // Only a valid command, with the intent fingerprint from the validator, reaches the
    // transactional save. `warningConfirmation` is passed unchanged to the warning policy
    // alongside that fingerprint.
    suspend fun save(
        rawCommand: SaveScheduleDayOverrideCommand,
        warningConfirmation: SchedulingWarningConfirmation? = null,
    ): VelvitixTransactionResult<
        SaveScheduleDayOverrideCommit,
        ScheduleDayOverrideMutationRejection,
        > = when (val validation = SchedulingMutationValidator.validate(rawCommand)) {
        is SchedulingMutationValidation.Invalid -> rejected(
            ScheduleDayOverrideMutationRejection.InvalidCommand(validation.error),
        )

        is SchedulingMutationValidation.Valid -> transactionRunner.write {
            // The `scope` argument selects the private overload. `this` is the transaction's write
            // scope.
            save(
                scope = this,
                command = validation.command,
                intentFingerprint = validation.intentFingerprint,
                warningConfirmation = warningConfirmation,
            )
        }
    }

    // Same flow as save: refuse invalid commands before any transaction, otherwise run the private
    // remove inside one.
    suspend fun remove(
        rawCommand: RemoveScheduleDayOverrideCommand,
        warningConfirmation: SchedulingWarningConfirmation? = null,
    ): VelvitixTransactionResult<
        RemoveScheduleDayOverrideCommit,
        ScheduleDayOverrideMutationRejection,
        > = when (val validation = SchedulingMutationValidator.validate(rawCommand)) {
        is SchedulingMutationValidation.Invalid -> rejected(
            ScheduleDayOverrideMutationRejection.InvalidCommand(validation.error),
        )

        is SchedulingMutationValidation.Valid -> transactionRunner.write {
            remove(
                scope = this,
                command = validation.command,
                intentFingerprint = validation.intentFingerprint,
                warningConfirmation = warningConfirmation,
            )
        }
    }

    // Creates the override for `command.localDate`, replacing the one active on that date, or
    // recognises a repeat of a save already applied. Checks run in this order: schedule state,
    // schedule id, override id reuse, date parse, interval id reuse, warnings. No row is written
    // until all of them pass.
    private suspend fun save(
        scope: VelvitixWriteScope,
        command: SaveScheduleDayOverrideCommand,
        intentFingerprint: SchedulingMutationIntentFingerprint,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): VelvitixTransactionDecision<
        SaveScheduleDayOverrideCommit,
        ScheduleDayOverrideMutationRejection,
        > {
        val scheduling = scope.scheduling
        // Read inside the transaction, so every check and write below works from the same state.
        val configured = when (val state = scheduling.readActiveWorkSchedule()) {
            ActiveWorkScheduleRead.Unconfigured -> return rollback(
                ScheduleDayOverrideMutationRejection.ScheduleNotConfigured,
            )

            is ActiveWorkScheduleRead.Invalid -> return invalidOverrideRead(state.error)

            is ActiveWorkScheduleRead.Configured -> state
        }
        // The command must name the schedule that is active right now; any other id is refused
        // rather than written to.
        if (configured.snapshot.schedule.id != command.scheduleId) {
            return rollback(ScheduleDayOverrideMutationRejection.ScheduleIdConflict)
        }
        // A hit means this override id was used before. Deleted rows are handled by the checks
        // below.
        val existingOverride = scheduling.findScheduleDayOverride(command.overrideId)
        if (existingOverride != null) {
            // An id may be reused only for the same live override with the same schedule, date and
            // kind. Anything else, including a deleted override, is an id conflict, not an
            // overwrite.
            if (
                existingOverride.isDeleted ||
                existingOverride.workScheduleId != command.scheduleId ||
                existingOverride.localDate != command.localDate ||
                existingOverride.kind != command.kind
            ) {
                return rollback(ScheduleDayOverrideMutationRejection.OverrideIdConflict)
            }
            // A matching date and kind are not enough: the active intervals must also equal the
            // command's exactly.
            val existingIntervals = scheduling.getActiveScheduleDayOverrideIntervals(existingOverride.id)
            if (!existingIntervals.matches(command.intervals)) {
                return rollback(ScheduleDayOverrideMutationRejection.OverrideIdConflict)
            }
            // An identical repeat commits ALREADY_COMMITTED without writing anything, so resending
            // the same save changes nothing.
            return VelvitixTransactionDecision.Commit(
                SaveScheduleDayOverrideCommit(
                    scheduleId = command.scheduleId,
                    overrideId = command.overrideId,
                    outcome = SaveScheduleDayOverrideOutcome.ALREADY_COMMITTED,
                ),
            )
        }
        // Parsed only after the repeat check, which compares the raw values. A date that cannot be
        // parsed is reported as InvalidPersistedModel, not InvalidCommand.
        val localDate = ScheduleDate.fromCanonicalOrNull(command.localDate)
            ?: return rollback(ScheduleDayOverrideMutationRejection.InvalidPersistedModel)
        // The override currently active on this date, if any, is the one this save replaces; null
        // when the date has none.
        val existingSnapshot = configured.snapshot.dayOverrides
            .singleOrNull { snapshot -> snapshot.dayOverride.localDate == command.localDate }
        // Every new interval id must be unused, and the first clash is reported with its id.
        // `forEach` is inline, so the return leaves save.
        command.intervals.forEach { interval ->
            if (scheduling.findScheduleDayOverrideInterval(interval.id) != null) {
                return rollback(ScheduleDayOverrideMutationRejection.IntervalIdConflict(interval.id))
            }
        }
        // One timestamp for every row written in this transaction.
        val now = scope.now
        val dayOverride = ScheduleDayOverride(
            id = command.overrideId,
            workScheduleId = command.scheduleId,
            localDate = command.localDate,
            kind = command.kind,
            createdAt = now,
            updatedAt = now,
        )
        // The intervals point at the new override's id, not at the one being replaced.
        val intervals = command.intervals.toModels(overrideId = dayOverride.id, now = now)
        // Saving an override counts as a change to the schedule, so its updatedAt moves to now.
        val schedule = configured.snapshot.schedule.copy(updatedAt = now)
        // Builds the schedule as it would look after the save: any override on this date is
        // swapped for the new one. Warnings are therefore judged on the result, not on the current
        // state.
        val warningSnapshot = WorkScheduleSnapshot(
            schedule = schedule,
            versions = configured.snapshot.versions,
            dayOverrides = configured.snapshot.dayOverrides
                .filterNot { snapshot -> snapshot.dayOverride.localDate == command.localDate } +
                ScheduleDayOverrideSnapshot(dayOverride = dayOverride, intervals = intervals),
        )
        // If no resolver can be built from the would-be snapshot, the save is refused before any
        // write.
        val warningResolver = PersistedScheduleAdapter.resolverOrNull(warningSnapshot)
            ?: return rollback(ScheduleDayOverrideMutationRejection.InvalidPersistedModel)
        // Warnings cover only the edited day; null from the helper means the day's bounds could
        // not be computed.
        val resultingWarnings = scope.overrideWarnings(
            resolver = warningResolver,
            localDate = localDate,
            zoneId = configured.zoneId,
        ) ?: return rollback(ScheduleDayOverrideMutationRejection.InvalidPersistedModel)
        // An unconfirmed warning aborts before any write. The rejection carries the evaluation the
        // caller must confirm.
        warningRejection(
            intentFingerprint = intentFingerprint,
            warnings = resultingWarnings,
            warningConfirmation = warningConfirmation,
        )?.let { return rollback(it) }
        // Soft-delete the intervals and the override that this save replaces on the same date.
        existingSnapshot?.intervals.orEmpty().forEach { interval ->
            scheduling.updateScheduleDayOverrideInterval(interval.id) { authoritative ->
                check(authoritative == interval)
                // The check above throws IllegalStateException if the stored row no longer equals
                // the copy read earlier. The soft delete sets deletedAt and updatedAt to now.
                authoritative.copy(updatedAt = now, deletedAt = now)
            }
        }
        // The replaced override is soft-deleted after its intervals, under the same equality
        // check.
        existingSnapshot?.dayOverride?.let { existingDayOverride ->
            scheduling.updateScheduleDayOverride(existingDayOverride.id) { authoritative ->
                check(authoritative == existingDayOverride)
                authoritative.copy(updatedAt = now, deletedAt = now)
            }
        }
        // Writes the schedule with its new updatedAt, again only if the stored row still equals
        // what was read.
        scheduling.updateWorkSchedule(schedule.id) { authoritative ->
            check(authoritative == configured.snapshot.schedule)
            schedule
        }

        // The new override is inserted only after the previous one on this date has been marked
        // deleted.
        scheduling.insertScheduleDayOverride(dayOverride)
        // Intervals are inserted after the override they reference.
        intervals.forEach { interval -> scheduling.insertScheduleDayOverrideInterval(interval) }
        return VelvitixTransactionDecision.Commit(
            SaveScheduleDayOverrideCommit(
                scheduleId = command.scheduleId,
                overrideId = command.overrideId,
                outcome = SaveScheduleDayOverrideOutcome.SAVED,
            ),
        )
    }

    // Soft-deletes the active override on `command.localDate`, but only if it is the one the
    // caller expected. If the date has no active override, this commits NO_OP with a null
    // `removedOverrideId`, so removing twice succeeds both times.
    private suspend fun remove(
        scope: VelvitixWriteScope,
        command: RemoveScheduleDayOverrideCommand,
        intentFingerprint: SchedulingMutationIntentFingerprint,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): VelvitixTransactionDecision<
        RemoveScheduleDayOverrideCommit,
        ScheduleDayOverrideMutationRejection,
        > {
        val scheduling = scope.scheduling
        val configured = when (val state = scheduling.readActiveWorkSchedule()) {
            ActiveWorkScheduleRead.Unconfigured -> return rollback(
                ScheduleDayOverrideMutationRejection.ScheduleNotConfigured,
            )

            is ActiveWorkScheduleRead.Invalid -> return invalidOverrideRead(state.error)

            is ActiveWorkScheduleRead.Configured -> state
        }
        if (configured.snapshot.schedule.id != command.scheduleId) {
            return rollback(ScheduleDayOverrideMutationRejection.ScheduleIdConflict)
        }
        // The date is parsed before the lookup, so a bad date is refused even where the result
        // would be a no-op.
        val localDate = ScheduleDate.fromCanonicalOrNull(command.localDate)
            ?: return rollback(ScheduleDayOverrideMutationRejection.InvalidPersistedModel)
        val existing = configured.snapshot.dayOverrides
            .singleOrNull { snapshot -> snapshot.dayOverride.localDate == command.localDate }
            ?: return VelvitixTransactionDecision.Commit(
                RemoveScheduleDayOverrideCommit(
                    scheduleId = command.scheduleId,
                    localDate = command.localDate,
                    removedOverrideId = null,
                    outcome = RemoveScheduleDayOverrideOutcome.NO_OP,
                ),
            )
        // If the date now holds a different override than the one the caller saw, refuse with
        // OverrideChanged instead of deleting it.
        if (existing.dayOverride.id != command.expectedOverrideId) {
            return rollback(ScheduleDayOverrideMutationRejection.OverrideChanged)
        }
        val now = scope.now
        val schedule = configured.snapshot.schedule.copy(updatedAt = now)
        // Warnings are judged on the schedule as it will be once this override is gone.
        val warningSnapshot = WorkScheduleSnapshot(
            schedule = schedule,
            versions = configured.snapshot.versions,
            dayOverrides = configured.snapshot.dayOverrides
                .filterNot { snapshot -> snapshot.dayOverride.id == existing.dayOverride.id },
        )
        val warningResolver = PersistedScheduleAdapter.resolverOrNull(warningSnapshot)
            ?: return rollback(ScheduleDayOverrideMutationRejection.InvalidPersistedModel)
        val resultingWarnings = scope.overrideWarnings(
            resolver = warningResolver,
            localDate = localDate,
            zoneId = configured.zoneId,
        ) ?: return rollback(ScheduleDayOverrideMutationRejection.InvalidPersistedModel)
        // As in save, an unconfirmed warning aborts before anything is written.
        warningRejection(
            intentFingerprint = intentFingerprint,
            warnings = resultingWarnings,
            warningConfirmation = warningConfirmation,
        )?.let { return rollback(it) }

        // Soft-delete the removed override's intervals, then the override itself.
        existing.intervals.forEach { interval ->
            scheduling.updateScheduleDayOverrideInterval(interval.id) { authoritative ->
                check(authoritative == interval)
                authoritative.copy(updatedAt = now, deletedAt = now)
            }
        }
        // The override row is soft-deleted after its intervals, under the same equality check.
        scheduling.updateScheduleDayOverride(existing.dayOverride.id) { authoritative ->
            check(authoritative == existing.dayOverride)
            authoritative.copy(updatedAt = now, deletedAt = now)
        }
        // Removing an override also moves the schedule's updatedAt to now.
        scheduling.updateWorkSchedule(schedule.id) { authoritative ->
            check(authoritative == configured.snapshot.schedule)
            schedule
        }

        // Reports the id that was removed, so the caller can tell REMOVED from NO_OP.
        return VelvitixTransactionDecision.Commit(
            RemoveScheduleDayOverrideCommit(
                scheduleId = command.scheduleId,
                localDate = command.localDate,
                removedOverrideId = existing.dayOverride.id,
                outcome = RemoveScheduleDayOverrideOutcome.REMOVED,
            ),
        )
    }

    // Finds conflicts on `localDate` alone. The blockers that overlap that local day in `zoneId`
    // are checked against working hours from `resolver`. Returns null when the day's UTC bounds
    // cannot be computed or are not increasing; callers turn that into InvalidPersistedModel.
    private suspend fun VelvitixWriteScope.overrideWarnings(
        resolver: WorkScheduleResolver,
        localDate: ScheduleDate,
        zoneId: ZoneId,
    ): List<SchedulingConflict>? {
        // If the following date cannot be computed, the result is no warnings rather than a
        // failure.
        val nextDate = localDate.plusDaysOrNull(days = 1) ?: return emptyList()
        val startUtc = localDate.startOfDayOrNull(zoneId = zoneId) ?: return null
        // The window runs from the start of the date up to, but not including, the start of the
        // next date in `zoneId`. A 23- or 25-hour day across a clock change is therefore covered
        // exactly.
        val endUtc = nextDate.startOfDayOrNull(zoneId = zoneId) ?: return null
        if (startUtc >= endUtc) return null
        // Read through the write scope, so it sees this transaction's state.
        val overlappingBlockers = getSchedulingBlockersOverlapping(
            window = InstantInterval(start = startUtc, endExclusive = endUtc),
        )
        // `effectiveFrom` and `effectiveUntil` limit the check to this one date.
        return SchedulingConflictDetector.blockerOutsideWorkingHourConflicts(
            blockers = overlappingBlockers,
            resolver = resolver,
            effectiveFrom = localDate,
            zoneId = zoneId,
            effectiveUntil = nextDate,
        )
    }

    // Both no warnings and a confirmation that the policy accepts return null, and the write goes
    // on. Otherwise the RequiresConfirmation evaluation is wrapped as a rejection.
    private fun warningRejection(
        intentFingerprint: SchedulingMutationIntentFingerprint,
        warnings: List<SchedulingConflict>,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): ScheduleDayOverrideMutationRejection.WarningConfirmationRequired? {
        return when (
            val evaluation = SchedulingWarningPolicy.evaluate(
                intentFingerprint = intentFingerprint,
                currentWarnings = warnings,
                confirmation = warningConfirmation,
            )
        ) {
            SchedulingWarningEvaluation.NoWarnings -> null
            is SchedulingWarningEvaluation.Confirmed -> null
            is SchedulingWarningEvaluation.RequiresConfirmation ->
                ScheduleDayOverrideMutationRejection.WarningConfirmationRequired(evaluation)
        }
    }
}
