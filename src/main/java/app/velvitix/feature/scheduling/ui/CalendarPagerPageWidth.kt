/*
 * Passes the pager page width, in pixels, to the panel as a Float.
 */
package app.velvitix.feature.scheduling.ui

@Suppress("NOTHING_TO_INLINE")
internal inline fun applyCalendarPagerPageWidth(
    panel: CalendarPanelInteraction,
    pageWidthPx: Int,
) {
    panel.setPageWidth(pageWidthPx.toFloat())
}
