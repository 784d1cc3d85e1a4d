/*
 * Runs the create-only-if-missing form of adding a schedule version inside one write transaction.
 * The active schedule is read once. A configured schedule ends at once in a commit that carries
 * its id, and an invalid read rolls back. Only in the unconfigured case is the raw command
 * validated, and that same read is then handed to WorkScheduleMutations.addVersion, which makes
 * every check and does the inserts.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionOutcome
import app.velvitix.feature.scheduling.domain.CreateInitialWorkScheduleCommit
import app.velvitix.feature.scheduling.domain.CreateInitialWorkScheduleOutcome
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidation
import app.velvitix.feature.scheduling.domain.SchedulingMutationValidator
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation

/**
 * Creates the first schedule version only while no active schedule is
 * configured. An already configured schedule is preserved, and an invalid
 * active read rolls the transaction back.
 */
internal class CreateInitialIfUnconfiguredTransaction(
    private val rawCommand: AddWorkScheduleVersionCommand,
    private val mutations: WorkScheduleMutations,
    private val warningConfirmation: SchedulingWarningConfirmation?,
) {
    /**
     * Returns a Commit or Rollback decision for the runner that owns scope; this method writes
     * nothing itself, and any inserts happen inside mutations.addVersion.
     */
    suspend operator fun invoke(scope: VelvitixWriteScope): VelvitixTransactionDecision<
        CreateInitialWorkScheduleCommit,
        WorkScheduleMutationRejection,
        > {
        // This read is passed on to addVersion, so the active schedule is read once per
        // transaction and the branch chosen here and the checks made there see the same state.
        return when (
            val read =
                scope.scheduling.readActiveWorkSchedule()
        ) {
            is ActiveWorkScheduleRead.Configured -> VelvitixTransactionDecision.Commit(
                CreateInitialWorkScheduleCommit(
                    scheduleId = read.snapshot.schedule.id,
                    outcome = CreateInitialWorkScheduleOutcome.PRESERVED_EXISTING,
                ),
            )

            is ActiveWorkScheduleRead.Invalid -> invalidRead(read.error)

            // Validation happens only in this branch, after the read, so an invalid raw command
            // against an already configured schedule still yields PRESERVED_EXISTING instead of
            // InvalidCommand.
            ActiveWorkScheduleRead.Unconfigured -> {
                when (
                    val validated =
                        SchedulingMutationValidator.validate(rawCommand)
                ) {
                    is SchedulingMutationValidation.Invalid -> rollback(
                        WorkScheduleMutationRejection.InvalidCommand(
                            validated.error,
                        ),
                    )

                    is SchedulingMutationValidation.Valid -> when (
                        val added = mutations.addVersion(
                            scope = scope,
                            command = validated.command,
                            intentFingerprint = validated.intentFingerprint,
                            warningConfirmation = warningConfirmation,
                            read,
                        )
                    ) {
                        is VelvitixTransactionDecision.Commit -> {
                            // With an Unconfigured read, addVersion cannot report
                            // ALREADY_COMMITTED, since its replay branch requires a configured
                            // schedule; any other outcome makes check throw IllegalStateException
                            // instead of reporting CREATED.
                            check(added.value.outcome == AddWorkScheduleVersionOutcome.ADDED)
                            VelvitixTransactionDecision.Commit(
                                CreateInitialWorkScheduleCommit(
                                    scheduleId = added.value.scheduleId,
                                    outcome = CreateInitialWorkScheduleOutcome.CREATED,
                                ),
                            )
                        }

                        is VelvitixTransactionDecision.Rollback ->
                            added
                    }
                }
            }
        }
    }
}
