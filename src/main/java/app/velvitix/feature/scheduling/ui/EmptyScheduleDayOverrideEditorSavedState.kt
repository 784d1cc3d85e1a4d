/*
 * Day-override editor saved state that stores nothing: restore returns null for any target date,
 * save drops its snapshot, clear does nothing.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate

object EmptyScheduleDayOverrideEditorSavedState : ScheduleDayOverrideEditorSavedState {
    override fun restore(targetDate: ScheduleDate): ScheduleDayOverrideEditorSavedSnapshot? = null

    override fun save(snapshot: ScheduleDayOverrideEditorSavedSnapshot) {
        Unit
    }

    override fun clear() {
        Unit
    }
}
