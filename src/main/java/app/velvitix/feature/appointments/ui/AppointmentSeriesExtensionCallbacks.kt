/*
 * Bundles the close, retry-load, end-date-picker and save handlers into one value.
 */
package app.velvitix.feature.appointments.ui

data class AppointmentSeriesExtensionCallbacks(
    val onClose: () -> Unit,
    val onRetryLoad: () -> Unit,
    val onOpenEndDatePicker: () -> Unit,
    val onSave: () -> Unit,
)
