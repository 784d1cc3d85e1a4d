/*
 * Test tag strings that AppointmentSeriesScopeDialog sets on the dialog and on each of its three
 * actions.
 */
package app.velvitix.feature.appointments.ui

internal object AppointmentSeriesScopeDialogTestTags {
    const val DIALOG = "appointment-series-scope-dialog"
    const val SINGLE = "appointment-series-scope-single"
    const val FOLLOWING = "appointment-series-scope-following"
    const val CANCEL = "appointment-series-scope-cancel"
}
