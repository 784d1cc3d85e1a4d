/*
 * Stores and reads back the calendar's presentation snapshot; restore may return null.
 */
package app.velvitix.feature.scheduling.ui

interface CalendarPresentationSavedState {
    fun restore(): CalendarPresentationSavedSnapshot?

    fun save(snapshot: CalendarPresentationSavedSnapshot)
}
