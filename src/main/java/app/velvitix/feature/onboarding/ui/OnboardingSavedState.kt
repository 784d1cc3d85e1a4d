/*
 * Defines storage for onboarding snapshots and a check that rejects inconsistent restored ones.
 * The check returns the same snapshot when every rule holds and null otherwise.
 */
package app.velvitix.feature.onboarding.ui

import app.velvitix.feature.scheduling.ui.WorkScheduleEditorSavedSnapshot

interface OnboardingSavedState {
    fun restore(): OnboardingSavedSnapshot?
    fun save(snapshot: OnboardingSavedSnapshot)
    fun clear()
}

internal fun OnboardingSavedSnapshot.normalizedOrNull(): OnboardingSavedSnapshot? {
    if (importedClientCount < 0) return null
    // A null draft passes; only a draft whose isValid is false rejects the snapshot.
    if (workScheduleSnapshot?.replacingVersionId != null ||
        workScheduleSnapshot?.draft?.isValid == false
    ) return null
    // An editor snapshot with no committed parent fails isEditorCopyOf and rejects the whole
    // snapshot.
    if (workScheduleEditorSnapshot?.replacingVersionId != null ||
        workScheduleEditorSnapshot?.isEditorCopyOf(workScheduleSnapshot) == false
    ) return null
    when (destination) {
        OnboardingDestination.STEP -> Unit
        OnboardingDestination.CONTACT_IMPORT,
        OnboardingDestination.USER_GUIDE ->
            if (step != OnboardingStep.GETTING_STARTED || workScheduleEditorSnapshot != null) return null

        OnboardingDestination.WORK_SCHEDULE_EDITOR ->
            if (step != OnboardingStep.WORK_SCHEDULE || workScheduleEditorSnapshot == null) return null
    }
    // Catches an editor snapshot left over on other destinations, such as STEP, which the when
    // above lets through.
    if (destination != OnboardingDestination.WORK_SCHEDULE_EDITOR &&
        workScheduleEditorSnapshot != null
    ) return null
    return this
}

internal fun WorkScheduleEditorSavedSnapshot.isEditorCopyOf(
    parent: WorkScheduleEditorSavedSnapshot?,
): Boolean =
    parent != null &&
        replacingVersionId == null &&
        scheduleId == parent.scheduleId &&
        versionId == parent.versionId
