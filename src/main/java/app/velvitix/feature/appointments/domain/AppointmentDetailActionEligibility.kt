/*
 * Holds nine independent flags, one per appointment detail action, each saying whether that action
 * is allowed; no flag is derived here, so callers must supply every one.
 */
package app.velvitix.feature.appointments.domain

data class AppointmentDetailActionEligibility(
    val canEditOpenAppointment: Boolean,
    val canOpenClosedAppointmentForEditing: Boolean,
    val canConfirm: Boolean,
    val canComplete: Boolean,
    val canCancel: Boolean,
    val canAddAppointmentLinkedPayment: Boolean,
    val canEditPackagePlan: Boolean,
    val canEndSeries: Boolean,
    val canExtendSeries: Boolean
)
