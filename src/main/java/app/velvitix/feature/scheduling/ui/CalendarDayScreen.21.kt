package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.feature.scheduling.domain.CalendarAppointmentActionProjection
import app.velvitix.feature.scheduling.domain.CalendarAppointmentAgendaContext
import app.velvitix.feature.scheduling.domain.CalendarPromotedAppointmentAction

/**
 * This is the visible size of the inline button. minimumInteractiveComponentSize is applied before
 * size(), so the touch target can still grow to the platform minimum around the 36dp circle.
 */
private val CALENDAR_INLINE_ACTION_SIZE = 36.dp
private val CALENDAR_MENU_BUTTON_SIZE = 32.dp
private val CALENDAR_INLINE_ACTION_ICON_SIZE = 18.dp

/**
 * This draws an appointment's action bar: an optional inline shortcut for
 * projection.promotedAction, followed by an overflow menu when projection.showsMenu is true. The
 * enabled flag disables the shortcut and the menu button, and it keeps the menu closed.
 */
@Composable
private fun CalendarAppointmentActionBar(context: CalendarAppointmentAgendaContext, projection: CalendarAppointmentActionProjection, enabled: Boolean, allowsPackageBilling: Boolean, menuExpanded: Boolean, onMenuExpandedChange: (Boolean) -> Unit, callbacks: CalendarAppointmentCallbacks, onWidthChanged: (Int) -> Unit, modifier: Modifier = Modifier) {
    val appointment = context.appointment
    val completeDescription = stringResource(R.string.calendar_action_complete_description)
    val paymentDescription = stringResource(R.string.calendar_action_add_payment)
    // onSizeChanged comes after padding in the chain, so the width passed to onWidthChanged is in
    // pixels and excludes the top and end padding. It is reported again whenever the row
    // re-measures, for example when the promoted action or the menu appears or disappears.
    Row(
        modifier = modifier.padding(
            top = 4.dp,
            end = VelvitixSpacing.large
        ).onSizeChanged { size -> onWidthChanged(size.width) },
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Inline shortcut for the promoted action; the menu leaves that action out.
        projection.promotedAction?.let { promotedAction ->
            val isComplete = promotedAction == CalendarPromotedAppointmentAction.COMPLETE
            // The remember keys include isComplete and context. Without them, a button that
            // switches between complete and payment, or whose client changes, would keep running
            // the old click handler.
            TextButton(
                onClick = remember(isComplete, context, appointment, callbacks) {
                    {
                        if (isComplete) {
                            callbacks.onComplete(appointment.id)
                        } else {
                            // When the appointment has no client, the payment shortcut does
                            // nothing, because onAddPayment needs a client id. The menu's payment
                            // entry behaves the same way.
                            context.client?.id?.let { clientId ->
                                callbacks.onAddPayment(clientId, appointment.id)
                            }
                        }
                    }
                },
                enabled = enabled,
                shape = CircleShape,
                colors = ButtonDefaults.textButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
                    disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
                ),
                border = BorderStroke(
                    1.dp,
                    if (enabled) {
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                    }
                ),
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(CALENDAR_INLINE_ACTION_SIZE)
                    .semantics(mergeDescendants = false) {
                        contentDescription = if (isComplete) completeDescription else paymentDescription
                    }
                    .testTag("calendar-appointment-${appointment.id}-action-${if (isComplete) "complete" else "payment"}")
            ) {
                // The button's semantics already give the description, so the icon has a null
                // description to avoid it being read twice.
                Icon(
                    painter = painterResource(
                        if (isComplete) R.drawable.ic_check_circle else R.drawable.ic_payment_circle
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(CALENDAR_INLINE_ACTION_ICON_SIZE)
                )
            }
        }
        if (projection.showsMenu) {
            // The order of insertion is the menu order: confirm, complete, edit or reschedule,
            // payment, then the destructive cancel and end-series entries last. This list can be
            // empty if showsMenu is true while every can* flag is false.
            val actions = buildList {
                if (projection.canConfirm) {
                    add(
                        VelvitixMenuAction(
                            label = stringResource(R.string.calendar_action_confirm),
                            icon = R.drawable.ic_check_circle,
                            testTag = "calendar-appointment-${appointment.id}-menu-confirm",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    // Each menu entry collapses the menu before running its
                                    // callback. The menu is then closed even if the callback opens
                                    // a dialog or navigates away.
                                    onMenuExpandedChange(false)
                                    callbacks.onConfirm(appointment.id)
                                }
                            }
                        )
                    )
                }
                // Complete is skipped here when it is already the inline shortcut, so the same
                // action never shows twice. If promotedAction changes, this condition and the
                // payment one below must change with it.
                if (
                    projection.canComplete &&
                    projection.promotedAction != CalendarPromotedAppointmentAction.COMPLETE
                ) {
                    add(
                        VelvitixMenuAction(
                            label = stringResource(R.string.calendar_action_complete),
                            icon = R.drawable.ic_check_circle,
                            testTag = "calendar-appointment-${appointment.id}-menu-complete",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    onMenuExpandedChange(false)
                                    callbacks.onComplete(appointment.id)
                                }
                            }
                        )
                    )
                }
                if (projection.canEdit) {
                    // Only one of Edit or Reschedule is ever added. Only Edit passes
                    // allowsPackageBilling, which is why that flag is one of its remember keys.
                    if (projection.usesEditCopy) {
                        add(
                            VelvitixMenuAction(
                                label = stringResource(R.string.calendar_action_edit),
                                icon = R.drawable.ic_edit,
                                testTag = "calendar-appointment-${appointment.id}-menu-edit",
                                onClick = remember(
                                    onMenuExpandedChange,
                                    callbacks,
                                    appointment,
                                    allowsPackageBilling
                                ) {
                                    {
                                        onMenuExpandedChange(false)
                                        callbacks.onEdit(appointment.id, allowsPackageBilling)
                                    }
                                }
                            )
                        )
                    } else {
                        add(
                            VelvitixMenuAction(
                                label = stringResource(R.string.calendar_action_reschedule),
                                icon = R.drawable.ic_calendar_badge_clock,
                                testTag = "calendar-appointment-${appointment.id}-menu-reschedule",
                                onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                    {
                                        onMenuExpandedChange(false)
                                        callbacks.onReschedule(appointment.id)
                                    }
                                }
                            )
                        )
                    }
                }
                // Payment is skipped when it is the promoted inline action, mirroring the complete
                // check above.
                if (
                    projection.canAddPayment &&
                    projection.promotedAction != CalendarPromotedAppointmentAction.ADD_PAYMENT
                ) {
                    add(
                        VelvitixMenuAction(
                            label = stringResource(R.string.calendar_action_add_payment),
                            icon = R.drawable.ic_payment_circle,
                            testTag = "calendar-appointment-${appointment.id}-menu-payment",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment, context) {
                                {
                                    onMenuExpandedChange(false)
                                    context.client?.id?.let { clientId ->
                                        callbacks.onAddPayment(clientId, appointment.id)
                                    }
                                }
                            }
                        )
                    )
                }
                if (projection.canCancel) {
                    // Requested appointments are labelled "reject" instead of "cancel", but both
                    // labels call the same onCancel callback.
                    add(
                        VelvitixMenuAction(
                            label = stringResource(
                                if (appointment.status == AppointmentStatus.REQUESTED) {
                                    R.string.calendar_action_reject
                                } else {
                                    R.string.calendar_action_cancel
                                }
                            ),
                            icon = R.drawable.ic_close_circle,
                            destructive = true,
                            testTag = "calendar-appointment-${appointment.id}-menu-cancel",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    onMenuExpandedChange(false)
                                    callbacks.onCancel(appointment.id)
                                }
                            }
                        )
                    )
                }
                if (projection.canEndSeries) {
                    add(
                        VelvitixMenuAction(
                            label = stringResource(R.string.appointment_series_end_action),
                            icon = R.drawable.ic_calendar_badge_minus,
                            destructive = true,
                            testTag = "calendar-appointment-${appointment.id}-menu-end-series",
                            onClick = remember(onMenuExpandedChange, callbacks, appointment) {
                                {
                                    onMenuExpandedChange(false)
                                    callbacks.onEndSeries(appointment.id)
                                }
                            }
                        )
                    )
                }
            }
            // The menu only opens while the bar is enabled. If menuExpanded is still true when the
            // bar becomes disabled, the menu hides, but nothing here resets the caller's state to
            // false. It can therefore reopen as soon as enabled returns.
            VelvitixMenuAnchor(
                expanded = menuExpanded && enabled,
                onDismissRequest = remember(onMenuExpandedChange) { { onMenuExpandedChange(false) } },
                actions = actions,
                openButton = {
                    IconButton(
                        onClick = { onMenuExpandedChange(true) },
                        enabled = enabled,
                        modifier = Modifier
                            .size(CALENDAR_MENU_BUTTON_SIZE)
                            .testTag("calendar-appointment-${appointment.id}-actions-menu")
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_kebab_vertical),
                            contentDescription = stringResource(R.string.calendar_appointment_actions_cd),
                            modifier = Modifier.size(CALENDAR_MENU_ICON_SIZE),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            )
        }
    }
}
