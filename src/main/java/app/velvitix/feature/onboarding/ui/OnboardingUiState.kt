/*
 * Models the onboarding screen as one of three states: still loading, failed to load, or ready
 * with the current step, the feature toggles, the schedule draft and the submission status. Ready
 * derives its action gates from those fields, so the screen reads canSkip, canNavigateBack and
 * canComplete instead of combining the flags itself.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.feature.scheduling.ui.WorkScheduleEditorDraft
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorUiState

sealed interface OnboardingUiState {
    data object Loading : OnboardingUiState

    data object LoadFailed : OnboardingUiState

    data class Ready(
        val step: OnboardingStep,
        val destination: OnboardingDestination,
        val areClientPackagesEnabled: Boolean,
        val areExpensesEnabled: Boolean,
        val workScheduleDraft: WorkScheduleEditorDraft?,
        val workScheduleEditorState: WorkScheduleEditorUiState?,
        val importedClientCount: Int,
        val isReadFresh: Boolean,
        val hasReadFailure: Boolean,
        val isSubmitting: Boolean,
        val submissionKind: OnboardingSubmissionKind?,
        val completionError: OnboardingCompletionError?,
        val conflictDescriptions: List<String>,
    ) : OnboardingUiState {
        /**
         * Work scheduling counts as enabled exactly when a draft exists, so a null draft means the
         * toggle is off.
         */
        val isWorkScheduleEnabled: Boolean
            get() = workScheduleDraft != null
        val hasScheduleConflicts: Boolean
            get() = conflictDescriptions.isNotEmpty()
        /**
         * Interaction needs a fresh read, no submission in progress and no pending completion
         * error; canSkip and canComplete both build on this gate.
         */
        val canInteract: Boolean
            get() = isReadFresh && !isSubmitting && completionError == null
        val canSkip: Boolean
            get() =
                canInteract &&
                    destination == OnboardingDestination.STEP &&
                    step.allowsSkipping &&
                    !hasScheduleConflicts
        /**
         * Unlike skip and complete, going back does not require a fresh read, so a stale or failed
         * read still allows a move to the previous step, provided the step has one and no
         * conflicts are showing.
         */
        val canNavigateBack: Boolean
            get() =
                !isSubmitting &&
                    completionError == null &&
                    destination == OnboardingDestination.STEP &&
                    step.previous != null &&
                    !hasScheduleConflicts
        val canComplete: Boolean
            get() =
                canInteract &&
                    destination == OnboardingDestination.STEP &&
                    step == OnboardingStep.GETTING_STARTED &&
                    !hasScheduleConflicts
    }
}
