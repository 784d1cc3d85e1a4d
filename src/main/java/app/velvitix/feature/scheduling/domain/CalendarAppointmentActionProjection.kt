/*
 * Holds the flags that CalendarAppointmentActionProjector computes for one appointment: an
 * optional promoted action, plus which menu entries and edit copy apply.
 */
package app.velvitix.feature.scheduling.domain

data class CalendarAppointmentActionProjection(
    val promotedAction: CalendarPromotedAppointmentAction?,
    val showsMenu: Boolean,
    val canConfirm: Boolean,
    val canComplete: Boolean,
    val canEdit: Boolean,
    val canCancel: Boolean,
    val canAddPayment: Boolean,
    val canEndSeries: Boolean,
    val usesEditCopy: Boolean,
)
