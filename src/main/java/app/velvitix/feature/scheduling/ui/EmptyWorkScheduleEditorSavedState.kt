/*
 * Work-schedule editor saved state without storage: restore returns null for any replacing version
 * id, including null; save and clear do nothing.
 */
package app.velvitix.feature.scheduling.ui

import java.util.UUID

object EmptyWorkScheduleEditorSavedState : WorkScheduleEditorSavedState {
    override fun restore(replacingVersionId: UUID?): WorkScheduleEditorSavedSnapshot? = null

    override fun save(snapshot: WorkScheduleEditorSavedSnapshot) {
        Unit
    }

    override fun clear() {
        Unit
    }
}
