/*
 * Lists the operations that make Ready.dismissAllowed false; IDLE and any operation not listed
 * here leave dismissal allowed.
 */
@file:JvmName("AppointmentDetailUiStateKt")

package app.velvitix.feature.appointments.ui

internal val NON_DISMISSIBLE_OPERATIONS = setOf(
    AppointmentDetailOperation.CONFIRMING,
    AppointmentDetailOperation.COMPLETING,
    AppointmentDetailOperation.CANCELLING,
    AppointmentDetailOperation.REOPENING,
    AppointmentDetailOperation.SAVING_PACKAGE_PLAN,
    AppointmentDetailOperation.AWAITING_REFRESH
)
