/*
 * Presentation saved state that holds nothing: save discards the snapshot and restore returns
 * null.
 */
package app.velvitix.feature.scheduling.ui

object EmptyCalendarPresentationSavedState : CalendarPresentationSavedState {
    override fun save(snapshot: CalendarPresentationSavedSnapshot) = Unit

    override fun restore(): CalendarPresentationSavedSnapshot? = null
}
