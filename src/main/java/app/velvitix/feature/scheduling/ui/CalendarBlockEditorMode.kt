/*
 * Marks whether the editor creates a new block or edits one.
 */
package app.velvitix.feature.scheduling.ui

enum class CalendarBlockEditorMode {
    CREATE,
    EDIT
}
