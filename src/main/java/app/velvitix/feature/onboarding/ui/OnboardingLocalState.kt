/*
 * Holds the onboarding screen's in-memory state; the defaults describe a fresh start at the
 * overview step with no preferences drafted, no schedule, no imported clients and no submission
 * running.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.feature.scheduling.ui.WorkScheduleEditorSavedSnapshot

internal data class OnboardingLocalState(
    val step: OnboardingStep = OnboardingStep.OVERVIEW,
    val destination: OnboardingDestination = OnboardingDestination.STEP,
    val preferences: OnboardingPreferencesDraft? = null,
    val workScheduleSnapshot: WorkScheduleEditorSavedSnapshot? = null,
    val workScheduleEditorSnapshot: WorkScheduleEditorSavedSnapshot? = null,
    val importedClientCount: Int = 0,
    val isSubmitting: Boolean = false,
    val submissionKind: OnboardingSubmissionKind? = null,
    val completionError: OnboardingCompletionError? = null,
    val conflictDescriptions: List<String> = emptyList()
)
