/*
 * Saved-state store that keeps nothing: restore returns null for every request, while save and
 * clear do nothing.
 */
package app.velvitix.feature.scheduling.ui

object EmptyCalendarBlockEditorSavedState : CalendarBlockEditorSavedState {
    override fun restore(request: CalendarBlockEditorRequest): CalendarBlockEditorSavedSnapshot? = null

    override fun save(snapshot: CalendarBlockEditorSavedSnapshot) {
        Unit
    }

    override fun clear() {
        Unit
    }
}
