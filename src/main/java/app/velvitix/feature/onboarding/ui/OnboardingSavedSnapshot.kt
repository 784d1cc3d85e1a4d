/*
 * Carries the onboarding fields that survive a restore. Preferences are flattened into two
 * booleans, and the local state's submission status, completion error and conflict descriptions
 * are left out.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.feature.scheduling.ui.WorkScheduleEditorSavedSnapshot

data class OnboardingSavedSnapshot(
    val step: OnboardingStep,
    val destination: OnboardingDestination,
    val areClientPackagesEnabled: Boolean,
    val areExpensesEnabled: Boolean,
    val workScheduleSnapshot: WorkScheduleEditorSavedSnapshot?,
    val workScheduleEditorSnapshot: WorkScheduleEditorSavedSnapshot?,
    val importedClientCount: Int
)
