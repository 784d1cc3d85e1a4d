/*
 * Validates and applies create, update and soft-delete commands for calendar blocks inside a write
 * transaction, and returns either a commit outcome or a rejection. Each public method hands a
 * private worker to transactionRunner.write, and that worker either commits or rolls back. Each
 * worker reads the stored block, and update and delete also check the caller's expected updatedAt
 * against it. Create and update collect warnings from overlapping blockers and the active work
 * schedule, and they write only when the warning policy finds no warnings or a valid confirmation.
 * Repeated creates and stale updates whose values already match the stored block commit as
 * ALREADY_COMMITTED instead of failing.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.core.domain.scheduling.SchedulingBlockerSource
import app.velvitix.core.domain.scheduling.SchedulingConflict
import app.velvitix.core.domain.scheduling.SchedulingConflictDetector
import app.velvitix.core.domain.scheduling.SchedulingConflictSource
import app.velvitix.feature.scheduling.domain.CalendarBlockInput
import app.velvitix.feature.scheduling.domain.CreateCalendarBlockCommand
import app.velvitix.feature.scheduling.domain.CreateCalendarBlockCommit
import app.velvitix.feature.scheduling.domain.CreateCalendarBlockOutcome
import app.velvitix.feature.scheduling.domain.DeleteCalendarBlockCommand
import app.velvitix.feature.scheduling.domain.DeleteCalendarBlockCommit
import app.velvitix.feature.scheduling.domain.DeleteCalendarBlockOutcome
import app.velvitix.feature.scheduling.domain.SchedulingMutationIntentFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidation
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidator
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import app.velvitix.feature.scheduling.domain.SchedulingWarningPolicy
import app.velvitix.feature.scheduling.domain.UpdateCalendarBlockCommand
import app.velvitix.feature.scheduling.domain.UpdateCalendarBlockCommit
import app.velvitix.feature.scheduling.domain.UpdateCalendarBlockOutcome
import java.time.Instant
import java.util.UUID

/**
 * Builds a CalendarBlock from input. checkNotNull throws IllegalStateException if createOrNull
 * refuses the values, so both callers pass only input that has passed SchedulingMutationValidator.
 * updatedAt defaults to createdAt, which suits a block that is being created.
 */
private fun CalendarBlockInput.toModel(
    id: UUID,
    createdAt: Instant,
    updatedAt: Instant = createdAt,
): CalendarBlock =
    checkNotNull(
        CalendarBlock.createOrNull(
            id = id,
            title = title,
            note = note,
            startsAt = startsAt,
            endsAt = endsAt,
            isAllDay = isAllDay,
            timeZoneIdentifier = timeZoneIdentifier,
            createdAt = createdAt,
            updatedAt = updatedAt,
        ),
    )

/**
 * Compares the id and the user-editable fields only, ignoring createdAt, updatedAt and deletion
 * state. This lets a repeated request be recognised even though the stored timestamps differ from
 * the ones just built.
 */
private fun CalendarBlock.hasSameEditableValuesAs(other: CalendarBlock): Boolean =
    id == other.id &&
        title == other.title &&
        note == other.note &&
        startsAt == other.startsAt &&
        endsAt == other.endsAt &&
        isAllDay == other.isAllDay &&
        timeZoneIdentifier == other.timeZoneIdentifier

/**
 * Used inside a write block, so the transaction runner rolls back and reports the rejection.
 */
private fun rollback(
    rejection: CalendarBlockMutationRejection,
): VelvitixTransactionDecision.Rollback<CalendarBlockMutationRejection> =
    VelvitixTransactionDecision.Rollback(rejection)

/**
 * Used before any transaction is opened, so the rejection is returned without going through the
 * runner.
 */
private fun <Value> rejected(
    rejection: CalendarBlockMutationRejection,
): VelvitixTransactionResult<Value, CalendarBlockMutationRejection> =
    VelvitixTransactionResult.Rejected(rejection)

/**
 * generateId is used only by newId. Create takes its id from the command, so sending the same
 * command again targets the same block.
 */
class CalendarBlockMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateId: () -> UUID
) {
    fun newId(): UUID = generateId()

    suspend fun create(
        rawCommand: CreateCalendarBlockCommand,
        warningConfirmation: SchedulingWarningConfirmation? = null
    ): VelvitixTransactionResult<CreateCalendarBlockCommit, CalendarBlockMutationRejection> {
        // Create validates before opening a transaction because the check needs only the command.
        // An invalid command is rejected without touching storage.
        val valid = when (val validation = SchedulingMutationValidator.validate(rawCommand)) {
            is SchedulingMutationValidation.Invalid -> return rejected(
                CalendarBlockMutationRejection.InvalidCommand(validation.error)
            )
            is SchedulingMutationValidation.Valid -> validation
        }

        // The write block's receiver is the VelvitixWriteScope, which is passed to the private
        // worker as this.
        return transactionRunner.write {
            create(this, valid.command, valid.intentFingerprint, warningConfirmation)
        }
    }

    suspend fun update(
        rawCommand: UpdateCalendarBlockCommand,
        warningConfirmation: SchedulingWarningConfirmation? = null
    ): VelvitixTransactionResult<UpdateCalendarBlockCommit, CalendarBlockMutationRejection> {
        // Update validates only inside the transaction, after the block has been found and is not
        // deleted. A missing or deleted block is therefore reported ahead of any validation error.
        return transactionRunner.write {
            update(this, rawCommand, warningConfirmation)
        }
    }

    /**
     * Soft deletion sets both the deletion and the update timestamps to the transaction's
     * current time.
     */
    suspend fun delete(
        rawCommand: DeleteCalendarBlockCommand
    ): VelvitixTransactionResult<DeleteCalendarBlockCommit, CalendarBlockMutationRejection> {
        // As with update, validation happens inside the worker, so deleting an already deleted
        // block yields NO_OP even when the command would fail validation.
        return transactionRunner.write {
            delete(this, rawCommand)
        }
    }

    private suspend fun create(
        scope: VelvitixWriteScope,
        command: CreateCalendarBlockCommand,
        intentFingerprint: SchedulingMutationIntentFingerprint,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionDecision<CreateCalendarBlockCommit, CalendarBlockMutationRejection> {
        // createdAt and updatedAt both become the transaction's current time; the block is
        // inserted only if no block with this id exists yet.
        val block = command.input.toModel(
            id = command.calendarBlockId,
            createdAt = scope.now
        )

        val existing = scope.scheduling.findCalendarBlock(block.id)
        // A live block with the same editable values means this create has already been applied,
        // so it commits ALREADY_COMMITTED without writing. A deleted block, or one with different
        // values under the same id, rolls back as an id conflict.
        if (existing != null) {
            return if (!existing.isDeleted && existing.hasSameEditableValuesAs(block)) {
                VelvitixTransactionDecision.Commit(
                    CreateCalendarBlockCommit(
                        calendarBlockId = block.id,
                        outcome = CreateCalendarBlockOutcome.ALREADY_COMMITTED
                    )
                )
            } else {
                rollback(CalendarBlockMutationRejection.CalendarBlockIdConflict)
            }
        }

        // No id is excluded because the new block is not stored yet. A null result means the
        // active schedule could not be used, and the create rolls back.
        val warnings = scope.eventWarnings(
            target = block,
            excludingCalendarBlockId = null
        ) ?: return rollback(CalendarBlockMutationRejection.InvalidPersistedSchedule)

        // Unconfirmed warnings stop the insert, and the whole transaction rolls back.
        requiredWarningRejection(intentFingerprint, warnings, warningConfirmation)?.let { rejection ->
            return rollback(rejection)
        }

        // The insert happens only after the id, schedule and warning checks have all passed.
        scope.scheduling.insertCalendarBlock(block)
        return VelvitixTransactionDecision.Commit(
            CreateCalendarBlockCommit(
                calendarBlockId = block.id,
                outcome = CreateCalendarBlockOutcome.CREATED
            )
        )
    }

    private suspend fun update(
        scope: VelvitixWriteScope,
        rawCommand: UpdateCalendarBlockCommand,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionDecision<UpdateCalendarBlockCommit, CalendarBlockMutationRejection> {
        val block = scope.scheduling.findCalendarBlock(rawCommand.calendarBlockId)
            ?: return rollback(CalendarBlockMutationRejection.CalendarBlockNotFound)

        if (block.isDeleted) {
            return rollback(CalendarBlockMutationRejection.CalendarBlockDeleted)
        }

        val valid = when (val validation = SchedulingMutationValidator.validate(rawCommand)) {
            is SchedulingMutationValidation.Invalid -> {
                return rollback(
                    CalendarBlockMutationRejection.InvalidCommand(validation.error)
                )
            }
            is SchedulingMutationValidation.Valid -> validation
        }

        // The cast assumes validate returns the same command type it was given; if it does not, a
        // ClassCastException is thrown inside the transaction.
        val command = valid.command as UpdateCalendarBlockCommand
        // Keeps the stored id and createdAt and stamps updatedAt with the transaction time, so a
        // later update must send this new updatedAt as its expectedUpdatedAt.
        val updated = command.input.toModel(
            id = block.id,
            createdAt = block.createdAt,
            updatedAt = scope.now
        )

        // Optimistic concurrency check. Suppose a caller read updatedAt T1 and its update
        // committed, moving the stored value to T2. Sending the same update again with T1
        // mismatches, but the values are equal, so it commits ALREADY_COMMITTED. If the values
        // differ, someone else changed the block, and the update rolls back.
        if (block.updatedAt != command.expectedUpdatedAt) {
            return if (block.hasSameEditableValuesAs(updated)) {
                VelvitixTransactionDecision.Commit(
                    UpdateCalendarBlockCommit(
                        calendarBlockId = block.id,
                        outcome = UpdateCalendarBlockOutcome.ALREADY_COMMITTED
                    )
                )
            } else {
                rollback(CalendarBlockMutationRejection.CalendarBlockChanged)
            }
        }

        // The block's own id is excluded so that its stored, pre-edit version is not reported as
        // overlapping the edited version.
        val warnings = scope.eventWarnings(
            target = updated,
            excludingCalendarBlockId = block.id
        ) ?: return rollback(CalendarBlockMutationRejection.InvalidPersistedSchedule)

        requiredWarningRejection(valid.intentFingerprint, warnings, warningConfirmation)?.let { rejection ->
            return rollback(rejection)
        }

        // check asserts that the row given to the updater equals the block read earlier in this
        // transaction. On a mismatch it throws IllegalStateException rather than overwriting.
        scope.scheduling.updateCalendarBlock(block.id) { authoritative ->
            check(authoritative == block)
            updated
        }

        return VelvitixTransactionDecision.Commit(
            UpdateCalendarBlockCommit(
                calendarBlockId = block.id,
                outcome = UpdateCalendarBlockOutcome.UPDATED
            )
        )
    }

    private suspend fun delete(
        scope: VelvitixWriteScope,
        rawCommand: DeleteCalendarBlockCommand
    ): VelvitixTransactionDecision<DeleteCalendarBlockCommit, CalendarBlockMutationRejection> {
        val block = scope.scheduling.findCalendarBlock(rawCommand.calendarBlockId)
            ?: return rollback(CalendarBlockMutationRejection.CalendarBlockNotFound)

        // An already deleted block commits NO_OP before validation and before the timestamp check,
        // so repeated deletes succeed.
        if (block.isDeleted) {
            return VelvitixTransactionDecision.Commit(
                DeleteCalendarBlockCommit(
                    calendarBlockId = block.id,
                    outcome = DeleteCalendarBlockOutcome.NO_OP
                )
            )
        }

        val valid = when (val validation = SchedulingMutationValidator.validate(rawCommand)) {
            is SchedulingMutationValidation.Invalid -> {
                return rollback(
                    CalendarBlockMutationRejection.InvalidCommand(validation.error)
                )
            }
            is SchedulingMutationValidation.Valid -> validation
        }

        val command = valid.command as DeleteCalendarBlockCommand
        // Unlike update, a mismatch always rolls back; a repeated delete after a successful one
        // has already been caught by the isDeleted branch above.
        if (block.updatedAt != command.expectedUpdatedAt) {
            return rollback(CalendarBlockMutationRejection.CalendarBlockChanged)
        }

        scope.scheduling.updateCalendarBlock(block.id) { authoritative ->
            check(authoritative == block)

            // copy keeps every other field of the stored block, including the editable values.
            authoritative.copy(
                deletedAt = scope.now,
                updatedAt = scope.now
            )
        }

        return VelvitixTransactionDecision.Commit(
            DeleteCalendarBlockCommit(
                calendarBlockId = block.id,
                outcome = DeleteCalendarBlockOutcome.DELETED
            )
        )
    }

    // Builds target's warnings from conflicts with overlapping blockers, leaving out the excluded
    // block. When a schedule is configured, it also adds the intervals that fall outside working
    // hours. It returns null when the schedule read is Invalid or target's start cannot be mapped
    // to a ScheduleDate in the schedule's zone, and both callers turn null into
    // InvalidPersistedSchedule.
    private suspend fun VelvitixWriteScope.eventWarnings(
        target: CalendarBlock,
        excludingCalendarBlockId: UUID?
    ): List<SchedulingConflict>? {
        val overlapping = getSchedulingBlockersOverlapping(target.interval)
            .filterNot { blocker ->
                val source = blocker.source
                // Drops only a calendar-block blocker whose id equals the excluded id; blockers
                // from other sources are kept.
                source is SchedulingBlockerSource.CalendarBlock && source.id == excludingCalendarBlockId
            }

        // The target is passed as a one-element list of intervals to check against the remaining
        // blockers.
        val blockerWarnings = SchedulingConflictDetector.blockerConflicts(
            listOf(target.interval),
            overlapping
        )

        return when (val activeSchedule = scheduling.readActiveWorkSchedule()) {
            // With no schedule configured there are no working hours, so only blocker conflicts
            // apply.
            ActiveWorkScheduleRead.Unconfigured -> emptyList<SchedulingConflict>() + blockerWarnings
            is ActiveWorkScheduleRead.Invalid -> null
            is ActiveWorkScheduleRead.Configured -> {
                // A start that cannot be mapped to a schedule date makes the schedule unusable.
                ScheduleDate.fromInstantOrNull(target.startsAt, activeSchedule.zoneId)
                    ?: return null

                buildList {
                    // Outside-working-hours conflicts come first, followed by blocker conflicts;
                    // each interval returned by the detector becomes one conflict with the
                    // OutsideWorkingHours source.
                    addAll(
                        SchedulingConflictDetector.outsideWorkingHours(
                            target.interval,
                            activeSchedule.resolver,
                            activeSchedule.zoneId,
                            false
                        ).map { interval ->
                            SchedulingConflict(
                                source = SchedulingConflictSource.OutsideWorkingHours,
                                interval = interval
                            )
                        }
                    )
                    addAll(blockerWarnings)
                }
            }
        }
    }

    // Turns the policy's evaluation into a rejection. NoWarnings or Confirmed yield null, and the
    // mutation proceeds. RequiresConfirmation is wrapped so the caller receives that evaluation.
    // The fingerprint comes from validation of the current command.
    private fun requiredWarningRejection(
        intentFingerprint: SchedulingMutationIntentFingerprint,
        warnings: List<SchedulingConflict>,
        warningConfirmation: SchedulingWarningConfirmation?
    ): CalendarBlockMutationRejection.WarningConfirmationRequired? {
        return when (
            val evaluation = SchedulingWarningPolicy.evaluate(
                intentFingerprint = intentFingerprint,
                currentWarnings = warnings,
                confirmation = warningConfirmation
            )
        ) {
            SchedulingWarningEvaluation.NoWarnings,
            is SchedulingWarningEvaluation.Confirmed -> null

            is SchedulingWarningEvaluation.RequiresConfirmation -> {
                CalendarBlockMutationRejection.WarningConfirmationRequired(evaluation)
            }
        }
    }
}
