/*
 * Lists the actions an appointment card offers, with an optional promoted action and a flag for
 * edit wording.
 */
package app.velvitix.feature.today.domain

internal data class TodayAppointmentActionProjection(
    val promotedAction: TodayPromotedAppointmentAction?,
    val showsMenu: Boolean,
    val canConfirm: Boolean,
    val canEdit: Boolean,
    val canCancel: Boolean,
    val canAddPayment: Boolean,
    val canEndSeries: Boolean,
    val usesEditCopy: Boolean,
)
