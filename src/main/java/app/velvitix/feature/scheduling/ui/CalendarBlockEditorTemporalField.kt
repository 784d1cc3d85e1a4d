package app.velvitix.feature.scheduling.ui

/**
 * Which end of the block, start or end, an edit targets.
 */
internal enum class CalendarBlockEditorTemporalField {
    START,
    END
}
