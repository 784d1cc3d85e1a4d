/*
 * Turns the client detail action state into at most one dialog: an archive confirmation, a notice
 * that an archive or restore failed, or a blocking prompt after a failed refresh. Each dialog
 * reports the user's choice only through the callbacks passed in, so the caller owns every state
 * change. The states listed at the end draw nothing.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle

@Composable
internal fun ClientDetailDialogs(
    state: ClientDetailActionUiState,
    onDismissArchiveConfirmation: () -> Unit,
    onConfirmArchive: () -> Unit,
    onDismissMutationFailure: () -> Unit,
    onRetryAfterMutation: () -> Unit,
) {
    // Exactly one branch runs per recomposition, so a new state replaces the previous dialog
    // instead of stacking a second one on it.
    when (state) {
        is ClientDetailActionUiState.ArchiveConfirmation -> {
            // Only one action is listed, and it is styled as destructive; cancelling is reported
            // through onDismiss rather than through a second action.
            VelvitixConfirmationDialog(
                modifier = Modifier.testTag("client-detail-archive-confirmation"),
                title = stringResource(R.string.client_detail_archive_confirmation_title),
                message = stringResource(R.string.client_detail_archive_confirmation_message),
                actions = listOf(
                    VelvitixConfirmationDialogAction(
                        title = stringResource(R.string.client_detail_archive_confirmation_action),
                        style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                        testTag = "client-detail-archive-confirm",
                        onClick = onConfirmArchive,
                    ),
                ),
                onDismiss = onDismissArchiveConfirmation,
            )
        }
        is ClientDetailActionUiState.MutationFailed -> {
            // Both the outside dismiss request and the single button call
            // onDismissMutationFailure, so this dialog only acknowledges the failure and offers no
            // retry.
            AlertDialog(
                onDismissRequest = onDismissMutationFailure,
                title = { Text(stringResource(R.string.client_detail_mutation_failure_title)) },
                text = {
                    val message = when (state.mutation) {
                        // The message depends on which mutation failed; for example, a failed
                        // RESTORE shows the restore failure text under the shared failure title.
                        ClientDetailMutation.ARCHIVE -> R.string.client_detail_archive_failure_message
                        ClientDetailMutation.RESTORE -> R.string.client_detail_restore_failure_message
                    }
                    Text(stringResource(message))
                },
                confirmButton = {
                    TextButton(onClick = onDismissMutationFailure) {
                        Text(stringResource(R.string.client_detail_mutation_failure_action))
                    }
                },
            )
        }
        is ClientDetailActionUiState.RefreshFailed -> {
            // onDismissRequest is empty, so back presses and taps outside do nothing; the only way
            // out is the button, which calls onRetryAfterMutation.
            AlertDialog(
                onDismissRequest = {},
                title = { Text(stringResource(R.string.client_detail_refresh_failure_title)) },
                text = { Text(stringResource(R.string.client_detail_refresh_failure_message)) },
                confirmButton = {
                    TextButton(onClick = onRetryAfterMutation) {
                        Text(stringResource(R.string.client_detail_refresh_failure_action))
                    }
                },
            )
        }
        // These states draw no dialog, so any dialog shown for an earlier state leaves the screen
        // once one of them arrives.
        ClientDetailActionUiState.Idle,
        is ClientDetailActionUiState.Mutating,
        is ClientDetailActionUiState.AwaitingRefresh,
        -> Unit
    }
}
