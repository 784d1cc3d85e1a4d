/*
 * Commits the schedule drafted during onboarding as the first work-schedule version, and writes it
 * only when no schedule is configured yet. The commit method refuses replacement edits and invalid
 * drafts up front. It then builds an add-version command from the draft's fields and maps the
 * transaction outcome to completed, needs-confirmation or failed.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.scheduling.data.WorkScheduleMutationRejection
import app.velvitix.feature.scheduling.data.WorkScheduleMutations
import app.velvitix.feature.scheduling.domain.AddWorkScheduleVersionCommand
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorSavedSnapshot

class DefaultOnboardingScheduleCommitter(
  private val mutations: WorkScheduleMutations,
) : OnboardingScheduleCommitter {
  override suspend fun commitIfUnconfigured(
    snapshot: WorkScheduleEditorSavedSnapshot,
    warningConfirmation: SchedulingWarningConfirmation?,
  ): OnboardingScheduleCommitResult {
    // A snapshot that replaces an existing version, or an invalid draft, fails here without any
    // write attempt.
    if (snapshot.replacingVersionId != null || !snapshot.draft.isValid) {
      return OnboardingScheduleCommitResult.Failed
    }
    val command = AddWorkScheduleVersionCommand(
      snapshot.scheduleId,
      snapshot.versionId,
      snapshot.draft.effectiveFrom.canonicalValue,
      snapshot.draft.zoneId.id,
      snapshot.draft.weeklyIntervalCommands,
    )
    return when (val result = mutations.createInitialIfUnconfigured(command, warningConfirmation)) {
      is VelvitixTransactionResult.Committed ->
        OnboardingScheduleCommitResult.Completed(result.value.outcome)
      is VelvitixTransactionResult.Rejected -> {
        // Only a warning-confirmation rejection can be recovered: its confirmation and current
        // warnings go back so the caller can show them and call again with that confirmation.
        // Every other rejection reason becomes Failed.
        when (val reason = result.reason) {
          is WorkScheduleMutationRejection.WarningConfirmationRequired ->
            OnboardingScheduleCommitResult.RequiresConfirmation(
              reason.warning.confirmation,
              reason.warning.currentWarnings,
            )
          else -> OnboardingScheduleCommitResult.Failed
        }
      }
      is VelvitixTransactionResult.Failed -> OnboardingScheduleCommitResult.Failed
    }
  }
}
