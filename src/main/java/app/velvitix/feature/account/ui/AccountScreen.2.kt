package app.velvitix.feature.account.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixConfirmationDialog
import app.velvitix.core.designsystem.VelvitixConfirmationDialogAction
import app.velvitix.core.designsystem.VelvitixConfirmationDialogActionStyle
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.sync.ui.UnavailableSyncSurfacePresenter

private val ACCOUNT_MAX_WIDTH: Dp = 840.dp

/**
 * The optional parameters fall back to an unavailable sync surface, no-op navigation and no
 * deletion recovery.
 */
@Composable
fun AccountDestination(
    presenter: AccountAccessPresenter,
    onBack: () -> Unit,
    onOpenDeletion: () -> Unit,
    onOpenPasswordChange: () -> Unit,
    modifier: Modifier = Modifier,
    syncPresenter: SyncSurfacePresenter = UnavailableSyncSurfacePresenter,
    onOpenDataSource: () -> Unit = {},
    onOpenConflicts: () -> Unit = {},
    deletionRecoveryPresenter: AccountDeletionRecoveryPresenter? = null,
) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val state by presenter.accessState.collectAsStateWithLifecycle()
    // Load once when the destination enters the composition.
    LaunchedEffect(Unit) { presenter.load() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("account-screen")
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxWidth, so the fill stops at ACCOUNT_MAX_WIDTH and the Box
        // centers the column on wider windows. Inset padding is applied inside that capped width.
        Column(
            modifier = Modifier
                .widthIn(max = ACCOUNT_MAX_WIDTH)
                .fillMaxWidth()
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            // Back is disabled while an operation is in progress, so the user cannot leave
            // mid-request.
            AccountTopBar(
                title = stringResource(R.string.account_title),
                onBack = onBack,
                backEnabled = !state.isWorking,
            )
            // Any screen other than Authenticated or Unavailable shows the loading indicator, so
            // new screen kinds fall back to progress.
            when (val screen = state.screen) {
                is AccountScreen.Authenticated -> AuthenticatedContent(
                    email = screen.session.email,
                    state = state,
                    presenter = presenter,
                    onOpenDeletion = onOpenDeletion,
                    onOpenPasswordChange = onOpenPasswordChange,
                    syncPresenter = syncPresenter,
                    onOpenDataSource = onOpenDataSource,
                    onOpenConflicts = onOpenConflicts,
                    deletionRecoveryPresenter = deletionRecoveryPresenter,
                )
                AccountScreen.Unavailable -> AccountSessionUnavailableContent(
                    state = state,
                    onRetry = presenter::retryUnavailableSession,
                )
                else -> AccountProgress(stringResource(R.string.account_loading))
            }
        }
        // The dialog is shown only while the state flag is set. Dismissing it goes through the
        // presenter, so closing it depends on the presenter clearing that flag.
        if (state.isShowingLogoutConfirmation) {
            VelvitixConfirmationDialog(
                title = stringResource(R.string.account_logout_confirm_title),
                message = stringResource(R.string.account_logout_confirm_message),
                actions = listOf(
                    VelvitixConfirmationDialogAction(
                        label = stringResource(R.string.account_logout_confirm_action),
                        style = VelvitixConfirmationDialogActionStyle.DESTRUCTIVE,
                        testTag = "account-logout-confirm",
                        onClick = presenter::confirmLogout,
                    ),
                ),
                onDismissRequest = presenter::dismissLogoutConfirmation,
            )
        }
    }
}
