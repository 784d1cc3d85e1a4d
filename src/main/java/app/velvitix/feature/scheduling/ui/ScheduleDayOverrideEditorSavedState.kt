/*
 * Persists the editor's session snapshot so it can be restored for a target date, or cleared.
 */
package app.velvitix.feature.scheduling.ui

import app.velvitix.core.domain.scheduling.ScheduleDate

interface ScheduleDayOverrideEditorSavedState {
    fun restore(targetDate: ScheduleDate): ScheduleDayOverrideEditorSavedSnapshot?
    fun save(snapshot: ScheduleDayOverrideEditorSavedSnapshot)
    fun clear()
}
