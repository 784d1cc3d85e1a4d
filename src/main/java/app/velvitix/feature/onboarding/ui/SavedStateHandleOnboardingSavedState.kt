/*
 * Persists an onboarding session in a SavedStateHandle as a versioned list of eight strings under
 * one key. The committed work schedule and the editor's working copy are stored separately, each
 * through its own work-schedule saved-state helper under its own key. restore parses and checks
 * the list, then checks its flags against what the helpers return. It also resets a destination
 * that does not fit the step, then saves the result back. save writes the helpers first, reads
 * each back to verify it, and writes the session list last. Any inconsistency clears all three
 * keys.
 */
package app.velvitix.feature.onboarding.ui

import androidx.lifecycle.SavedStateHandle

import app.velvitix.feature.scheduling.ui.SavedStateHandleWorkScheduleEditorSavedState

internal class SavedStateHandleOnboardingSavedState(
    private val savedStateHandle: SavedStateHandle,
) : OnboardingSavedState {
    /**
     * Both helpers share the same handle and differ only by key; restore checks the editor
     * snapshot against this one with isEditorCopyOf.
     */
    private val workScheduleSavedState =
        SavedStateHandleWorkScheduleEditorSavedState(
            savedStateHandle,
            KEY_WORK_SCHEDULE,
        )
    private val workScheduleEditorSavedState =
        SavedStateHandleWorkScheduleEditorSavedState(
            savedStateHandle,
            KEY_WORK_SCHEDULE_EDITOR,
        )

    override fun restore(): OnboardingSavedSnapshot? {
        // With no session entry, any helper data left under the schedule keys is dropped so it
        // cannot be paired with a later session.
        val raw = savedStateHandle.get<Any?>(KEY_SESSION) ?: run {
            workScheduleSavedState.clear()
            workScheduleEditorSavedState.clear()
            return null
        }
        val values = raw.toStringListOrNull() ?: return invalid()
        // For example, a list of seven strings, or one whose first entry is "2", is rejected, and
        // every key is cleared.
        if (values.size != FIELD_COUNT || values[INDEX_VERSION] != SNAPSHOT_VERSION) {
            return invalid()
        }

        val step = OnboardingStep.fromSavedValue(values[INDEX_STEP]) ?: return invalid()
        var destination = OnboardingDestination.fromSavedValue(values[INDEX_DESTINATION]) ?: return invalid()
        val packages = values[INDEX_PACKAGES].toStrictBooleanOrNull() ?: return invalid()
        val expenses = values[INDEX_EXPENSES].toStrictBooleanOrNull() ?: return invalid()
        val hasWorkSchedule = values[INDEX_HAS_WORK_SCHEDULE].toStrictBooleanOrNull() ?: return invalid()
        val hasWorkScheduleEditor = values[INDEX_HAS_WORK_SCHEDULE_EDITOR].toStrictBooleanOrNull() ?: return invalid()
        // "-1" and "abc" both fail here, so the count is always zero or more.
        val importedClientCount = values[INDEX_IMPORTED_COUNT].toIntOrNull()?.takeIf { it >= 0 } ?: return invalid()

        val workScheduleSnapshot = workScheduleSavedState.restore(null)
        var workScheduleEditorSnapshot = workScheduleEditorSavedState.restore(null)

        // The stored flag must match whether the helper returned a snapshot; "true" with a null
        // snapshot, or "false" with data present, is invalid.
        if (hasWorkSchedule != (workScheduleSnapshot != null)) return invalid()
        if (hasWorkScheduleEditor != (workScheduleEditorSnapshot != null)) return invalid()
        workScheduleSnapshot?.draft?.takeIf { !it.isValid }?.let { return invalid() }
        if (workScheduleEditorSnapshot != null && !workScheduleEditorSnapshot.isEditorCopyOf(workScheduleSnapshot)) return invalid()

        // Fall back to the step screen when the saved destination doesn't fit the restored step.
        when (destination) {
            OnboardingDestination.STEP -> Unit
            // Contact import and the user guide are kept only on the GETTING_STARTED step.
            OnboardingDestination.CONTACT_IMPORT,
            OnboardingDestination.USER_GUIDE,
            -> if (step != OnboardingStep.GETTING_STARTED) destination = OnboardingDestination.STEP
            OnboardingDestination.WORK_SCHEDULE_EDITOR -> {
                // The editor survives only on the WORK_SCHEDULE step with editor data present;
                // otherwise its stored copy is dropped along with the destination.
                if (step != OnboardingStep.WORK_SCHEDULE || workScheduleEditorSnapshot == null) {
                    destination = OnboardingDestination.STEP
                    workScheduleEditorSavedState.clear()
                    workScheduleEditorSnapshot = null
                }
            }
        }

        // Editor data is kept only while the editor is the destination, e.g. USER_GUIDE on
        // GETTING_STARTED with leftover editor data ends with that data removed.
        if (destination != OnboardingDestination.WORK_SCHEDULE_EDITOR && workScheduleEditorSnapshot != null) {
            workScheduleEditorSavedState.clear()
            workScheduleEditorSnapshot = null
        }

        // Saving the result makes the handle match what is returned, including any destination or
        // editor data that was reset above.
        return OnboardingSavedSnapshot(
            step = step,
            destination = destination,
            areClientPackagesEnabled = packages,
            areExpensesEnabled = expenses,
            workScheduleSnapshot = workScheduleSnapshot,
            workScheduleEditorSnapshot = workScheduleEditorSnapshot,
            importedClientCount = importedClientCount,
        ).also(::save)
    }

    override fun save(snapshot: OnboardingSavedSnapshot) {
        // A snapshot that normalizes to null leaves no session stored at all.
        val normalized = snapshot.normalizedOrNull() ?: run {
            clear()
            return
        }

        normalized.workScheduleSnapshot?.let {
            workScheduleSavedState.save(it)
            // Reading the snapshot back confirms it round-trips as an equal value; otherwise the
            // session is cleared rather than stored with a flag that restore would later reject.
            if (workScheduleSavedState.restore(null) != it) {
                clear()
                return
            }
        } ?: workScheduleSavedState.clear()
        normalized.workScheduleEditorSnapshot?.let {
            workScheduleEditorSavedState.save(it)
            if (workScheduleEditorSavedState.restore(null) != it) {
                clear()
                return
            }
        } ?: workScheduleEditorSavedState.clear()

        // Written after both helpers succeed, in the order of the INDEX constants.
        // Boolean.toString gives "true" or "false", which toStrictBooleanOrNull reads back.
        savedStateHandle[KEY_SESSION] = arrayListOf(
            SNAPSHOT_VERSION,
            normalized.step.savedValue,
            normalized.destination.savedValue,
            normalized.areClientPackagesEnabled.toString(),
            normalized.areExpensesEnabled.toString(),
            (normalized.workScheduleSnapshot != null).toString(),
            (normalized.workScheduleEditorSnapshot != null).toString(),
            normalized.importedClientCount.toString(),
        )
    }

    override fun clear() {
        savedStateHandle.remove<Any>(KEY_SESSION)
        workScheduleSavedState.clear()
        workScheduleEditorSavedState.clear()
    }

    private fun invalid(): OnboardingSavedSnapshot? {
        clear()
        return null
    }

    /**
     * The return inside map leaves the whole function, so a single non-String element makes the
     * result null.
     */
    private fun Any?.toStringListOrNull(): List<String>? {
        val values = this as? List<*> ?: return null
        return values.map { it as? String ?: return null }
    }

    private fun String.toStrictBooleanOrNull(): Boolean? = when (this) {
        "true" -> true
        "false" -> false
        else -> null
    }

    /**
     * FIELD_COUNT must equal the number of INDEX constants and the length of the list written in
     * save.
     */
    private companion object {
        const val KEY_SESSION = "onboarding.session"
        const val KEY_WORK_SCHEDULE = "onboarding.workSchedule"
        const val KEY_WORK_SCHEDULE_EDITOR = "onboarding.workScheduleEditor"
        const val SNAPSHOT_VERSION = "1"
        const val FIELD_COUNT = 8
        const val INDEX_VERSION = 0
        const val INDEX_STEP = 1
        const val INDEX_DESTINATION = 2
        const val INDEX_PACKAGES = 3
        const val INDEX_EXPENSES = 4
        const val INDEX_HAS_WORK_SCHEDULE = 5
        const val INDEX_HAS_WORK_SCHEDULE_EDITOR = 6
        const val INDEX_IMPORTED_COUNT = 7
    }
}
