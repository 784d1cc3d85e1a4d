/*
 * Returns a lambda bound to the panel's progress, read anew on each call.
 */
package app.velvitix.feature.scheduling.ui

@Suppress("NOTHING_TO_INLINE")
internal inline fun calendarPanelProgress(panel: CalendarPanelInteraction): () -> Float {
    return panel::progress
}
