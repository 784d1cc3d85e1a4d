/*
 * Lists the editor's date and time pickers, each linked to the start or end field it sets.
 */
package app.velvitix.feature.scheduling.ui

internal enum class CalendarBlockEditorPicker(
    val field: CalendarBlockEditorTemporalField
) {
    START_DATE(CalendarBlockEditorTemporalField.START),
    START_TIME(CalendarBlockEditorTemporalField.START),
    END_DATE(CalendarBlockEditorTemporalField.END),
    END_TIME(CalendarBlockEditorTemporalField.END)
}
