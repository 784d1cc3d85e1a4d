/*
 * Picks the screen to show from the account gate state and wraps the app content so it appears
 * only once the session is authenticated. The state comes from gatePresenter and maps to four
 * screens: a spinner while checking, the locked access destination, the content itself, or an
 * unavailable screen. The unavailable screen sends retry and session reset back to gatePresenter
 * and reacts only to what gateState emits next. It keeps its reset-confirmation flag locally and
 * shows a failure toast when a new refusal id arrives.
 */
package app.velvitix.feature.account.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.velvitix.R
import app.velvitix.core.designsystem.LocalVelvitixToast
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToastStyle
import app.velvitix.feature.backup.ui.BackupExportPresenter
import app.velvitix.feature.backup.ui.LockedStateBackupExportButton
import app.velvitix.feature.settings.platform.AboutExternalLinkLauncher

@Composable
internal fun AccountGate(
    gatePresenter: AccountGatePresenter,
    accessPresenter: AccountAccessPresenter,
    externalLinkLauncher: AboutExternalLinkLauncher,
    exportPresenter: BackupExportPresenter?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED. Binding the value to state lets the
    // Unavailable branch read its fields through a smart cast.
    when (val state = gatePresenter.gateState.collectAsStateWithLifecycle().value) {
        AccountGateState.Checking,
        -> AccountRootSurface(
            modifier = modifier.testTag("authentication-gate-checking"),
        ) {
            CircularProgressIndicator(modifier = Modifier.size(40.dp, 40.dp))
        }

        is AccountGateState.Locked -> AccountAccessLockedDestination(
            presenter = accessPresenter,
            externalLinkLauncher = externalLinkLauncher,
            modifier = modifier,
            exportPresenter = exportPresenter,
        )

        // The content is composed only in this branch. Any move to another state removes it from
        // composition, so state it remembered is lost.
        AccountGateState.Authenticated -> content()
        is AccountGateState.Unavailable -> AccountGateUnavailable(
            canResetCorruptSession = state.canResetCorruptSession,
            resetRefusalId = state.resetRefusalId,
            onRetry = gatePresenter::revalidate,
            onResetCorruptSession = gatePresenter::resetUnreadableSession,
            exportPresenter = exportPresenter,
            modifier = modifier,
        )
    }
}

@Composable
private fun AccountGateUnavailable(
    canResetCorruptSession: Boolean,
    resetRefusalId: Long?,
    onRetry: () -> Unit,
    onResetCorruptSession: () -> Unit,
    exportPresenter: BackupExportPresenter?,
    modifier: Modifier = Modifier,
) {
    // A plain remember keeps the dialog flag across recompositions but not across leaving
    // composition or activity recreation. Either one reopens the screen with the dialog closed.
    var wipeConfirmationOpen by remember { mutableStateOf(false) }
    val toastPresenter = LocalVelvitixToast.current
    // The string is resolved during composition because stringResource is composable and cannot be
    // called inside the coroutine below.
    val resetRefusedMessage = stringResource(R.string.account_gate_reset_session_failed)
    // Keying on the id shows the toast once per distinct value. For example, ids 1 then 2 give two
    // toasts, a repeated 1 gives none, and null shows nothing. Re-entering composition with the
    // same non-null id shows it again.
    LaunchedEffect(resetRefusalId) {
        if (resetRefusalId != null) {
            toastPresenter.show(
                title = resetRefusedMessage,
                style = VelvitixToastStyle.FAILURE,
            )
        }
    }
    AccountRootSurface(
        modifier = modifier.testTag("authentication-gate-unavailable"),
    ) {
        // Insets are applied before scrolling and padding, so the spacing sits inside the safe
        // area. Scrolling keeps the buttons reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(VelvitixSpacing.large),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AccountAuthHero(
                iconRes = R.drawable.ic_shield_lock,
                tint = MaterialTheme.colorScheme.tertiary,
                title = stringResource(R.string.account_gate_unavailable_title),
                subtitle = stringResource(
                    if (canResetCorruptSession) {
                        // The corrupt-session wording is used only when a reset is offered, so the
                        // subtitle always matches whether the reset button below is present.
                        R.string.account_gate_unavailable_corrupt_message
                    } else {
                        R.string.account_gate_unavailable_message
                    },
                ),
                modifier = Modifier.widthIn(max = 560.dp),
            )
            // Retry never enters a working state, so workingText is never displayed and is left
            // empty. Each tap calls revalidate immediately.
            AccountPrimaryButton(
                text = stringResource(R.string.account_gate_retry),
                workingText = "",
                isWorking = false,
                enabled = true,
                onClick = onRetry,
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .padding(top = VelvitixSpacing.xxLarge),
                testTag = "authentication-gate-retry",
            )
            // This button only opens the confirmation dialog. The reset itself runs from the
            // dialog's destructive action.
            if (canResetCorruptSession) {
                TextButton(
                    onClick = { wipeConfirmationOpen = true },
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .padding(top = VelvitixSpacing.small)
                        .testTag("authentication-gate-reset-session"),
                ) {
                    Text(
                        text = stringResource(R.string.account_gate_reset_session),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // Backup export is offered only when a presenter is supplied. It gives a way to export
            // data even while the account is unusable.
            exportPresenter?.let { presenter ->
                LockedStateBackupExportButton(
                    presenter = presenter,
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .padding(top = VelvitixSpacing.xxLarge),
                )
            }
        }
    }
    // The dialog is placed after the surface rather than inside the scrolling column. Its strings
    // are resolved only while it is open.
    if (wipeConfirmationOpen) {
        val confirmTitle = stringResource(R.string.account_gate_reset_session_confirm_title)
        val confirmMessage = stringResource(R.string.account_gate_reset_session_confirm_message)
        val confirmAction = stringResource(R.string.account_gate_reset_session_confirm_action)
        val cancelAction = stringResource(R.string.account_gate_reset_session_confirm_cancel)
        VelvitixConfirmationDialog(
            title = confirmTitle,
            message = confirmMessage,
            actions = listOf(
                VelvitixConfirmationDialogAction(
                    title = confirmAction,
                    style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                    testTag = "authentication-gate-reset-session-confirm",
                    onClick = {
                        wipeConfirmationOpen = false
                        onResetCorruptSession()
                    },
                ),
                VelvitixConfirmationDialogAction(
                    title = cancelAction,
                    style = VelvitixConfirmationDialogActionStyle.SECONDARY,
                    onClick = { wipeConfirmationOpen = false },
                ),
            ),
            onDismiss = { wipeConfirmationOpen = false },
        )
    }
}
