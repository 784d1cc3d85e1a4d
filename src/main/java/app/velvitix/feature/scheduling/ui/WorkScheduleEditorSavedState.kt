/*
 * Saves a snapshot, restores one by its replaced version id, and clears it.
 */
package app.velvitix.feature.scheduling.ui

import java.util.UUID

interface WorkScheduleEditorSavedState {
    fun save(snapshot: WorkScheduleEditorSavedSnapshot)

    fun restore(replacingVersionId: UUID?): WorkScheduleEditorSavedSnapshot?

    fun clear()
}
