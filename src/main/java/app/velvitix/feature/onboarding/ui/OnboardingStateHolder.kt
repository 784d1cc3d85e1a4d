package app.velvitix.feature.onboarding.ui

import app.velvitix.core.preferences.DeviceSettings

/**
 * Maps the private submission enum to the public kind one-to-one.
 */
private fun OnboardingSubmission.toUiKind(): OnboardingSubmissionKind =
    when (this) {
        OnboardingSubmission.SKIP -> OnboardingSubmissionKind.SKIP
        OnboardingSubmission.COMPLETE -> OnboardingSubmissionKind.COMPLETE
    }

private fun DeviceSettings.toPreferencesDraft(): OnboardingPreferencesDraft =
    OnboardingPreferencesDraft(
        areClientPackagesEnabled = areClientPackagesEnabled,
        areExpensesEnabled = areExpensesEnabled,
    )

private fun OnboardingSavedSnapshot.toLocalState(): OnboardingLocalState =
    OnboardingLocalState(
        step = step,
        destination = destination,
        preferences = OnboardingPreferencesDraft(areClientPackagesEnabled, areExpensesEnabled),
        workScheduleSnapshot = workScheduleSnapshot,
        workScheduleEditorSnapshot = workScheduleEditorSnapshot,
        importedClientCount = importedClientCount,
    )

/**
 * Yields null while preferences is unset, since the snapshot stores both flags directly.
 */
private fun OnboardingLocalState.toSavedSnapshotOrNull(): OnboardingSavedSnapshot? {
    val currentPreferences = preferences ?: return null
    return OnboardingSavedSnapshot(
        step = step,
        destination = destination,
        areClientPackagesEnabled = currentPreferences.areClientPackagesEnabled,
        areExpensesEnabled = currentPreferences.areExpensesEnabled,
        workScheduleSnapshot = workScheduleSnapshot,
        workScheduleEditorSnapshot = workScheduleEditorSnapshot,
        importedClientCount = importedClientCount,
    )
}

/**
 * Clamps at Int.MAX_VALUE instead of wrapping. For example, MAX_VALUE - 1 plus 5 gives MAX_VALUE.
 * value is expected to be non-negative.
 */
private fun Int.saturatedPlus(value: Int): Int =
    if (this > Int.MAX_VALUE - value) Int.MAX_VALUE else this + value
