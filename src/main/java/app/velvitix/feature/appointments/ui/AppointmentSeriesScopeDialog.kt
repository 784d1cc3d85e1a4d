/*
 * Builds a three-action confirmation dialog for a change to an appointment series: act on one
 * occurrence, act on the following ones, or cancel. Each action and the dialog itself carry test
 * tags from AppointmentSeriesScopeDialogTestTags, and every click goes straight to the caller's
 * callback.
 */
package app.velvitix.feature.appointments.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle

/**
 * Holds no state, so the caller decides when to show it and must hide it again after handling any
 * callback.
 */
@Composable
fun AppointmentSeriesScopeDialog(
    isReschedule: Boolean,
    followingCount: Int,
    onSingle: () -> Unit,
    onFollowing: () -> Unit,
    onCancel: () -> Unit
) {
    // isReschedule only switches the title. The message and actions stay the same, and
    // followingCount both picks the plural form and fills the count (3 gives the "other" form with
    // 3). Dismissing the dialog calls onCancel, the same as the cancel action.
    VelvitixConfirmationDialog(
        title = stringResource(if (isReschedule) R.string.appointment_series_scope_reschedule_title else R.string.appointment_series_scope_edit_title),
        message = pluralStringResource(
            R.plurals.appointment_series_scope_message,
            followingCount,
            followingCount
        ),
        modifier = Modifier.testTag(AppointmentSeriesScopeDialogTestTags.DIALOG),
        actions = listOf(
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.appointment_series_scope_single),
                style = VelvitixConfirmationDialogActionStyle.PRIMARY,
                testTag = AppointmentSeriesScopeDialogTestTags.SINGLE,
                onClick = onSingle
            ),
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.appointment_series_scope_following),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                testTag = AppointmentSeriesScopeDialogTestTags.FOLLOWING,
                onClick = onFollowing
            ),
            VelvitixConfirmationDialogAction(
                title = stringResource(R.string.appointment_series_dismiss_action),
                style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                testTag = AppointmentSeriesScopeDialogTestTags.CANCEL,
                onClick = onCancel
            )
        ),
        onDismiss = onCancel
    )
}
