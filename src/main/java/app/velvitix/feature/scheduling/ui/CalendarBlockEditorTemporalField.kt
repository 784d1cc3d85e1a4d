/*
 * Names which end of the block, start or end, a date or time edit targets.
 */
package app.velvitix.feature.scheduling.ui

enum class CalendarBlockEditorTemporalField {
    START,
    END
}
