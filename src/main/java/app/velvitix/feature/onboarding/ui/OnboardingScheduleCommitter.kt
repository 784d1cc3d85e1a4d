/*
 * A single suspend operation that commits a work schedule snapshot during onboarding, optionally
 * with a warning confirmation, and reports an OnboardingScheduleCommitResult.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.ui.WorkScheduleEditorSavedSnapshot

fun interface OnboardingScheduleCommitter {
    suspend fun commitIfUnconfigured(
        snapshot: WorkScheduleEditorSavedSnapshot,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): OnboardingScheduleCommitResult
}
