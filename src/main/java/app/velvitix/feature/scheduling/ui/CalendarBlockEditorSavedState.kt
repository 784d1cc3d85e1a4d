/*
 * Contract for keeping an editor snapshot outside the holder: it saves one, can return one for a
 * request (or null), and can discard it.
 */
package app.velvitix.feature.scheduling.ui

interface CalendarBlockEditorSavedState {
    fun save(snapshot: CalendarBlockEditorSavedSnapshot)

    fun restore(request: CalendarBlockEditorRequest): CalendarBlockEditorSavedSnapshot?

    fun clear()
}
