/*
 * The result of trying to commit the onboarding work schedule: the schedule was written, the
 * schedule needs the user to confirm warnings, or the write failed.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.feature.scheduling.domain.CreateInitialWorkScheduleOutcome
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningFingerprint

sealed interface OnboardingScheduleCommitResult {
    data class Completed(
        val outcome: CreateInitialWorkScheduleOutcome,
    ) : OnboardingScheduleCommitResult

    /**
     * Carries a confirmation token plus the warning fingerprints; the token is passed back on the
     * next commit attempt.
     */
    data class RequiresConfirmation(
        val confirmation: SchedulingWarningConfirmation,
        val warnings: List<SchedulingWarningFingerprint>,
    ) : OnboardingScheduleCommitResult

    data object Failed : OnboardingScheduleCommitResult
}
