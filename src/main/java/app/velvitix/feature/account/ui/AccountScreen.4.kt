package app.velvitix.feature.account.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.sync.ui.SyncSurfacePresenter

/**
 * Shared inset for the dividers inside the icon-row surfaces, so each divider starts past the row
 * icon instead of at the surface edge. Keep it in step with the 24.dp icon plus the row's
 * horizontal padding.
 */
private val ACCOUNT_ICON_ROW_DIVIDER_INSET = 52.dp

/**
 * Signed-in account body. Sections stack in one scrolling column with jumbo spacing, and every
 * action here is disabled while state.isWorking is true.
 */
@Composable
private fun AuthenticatedContent(
    email: String,
    state: AccountAccessUiState,
    presenter: AccountAccessPresenter,
    onOpenDeletion: () -> Unit,
    onOpenPasswordChange: () -> Unit,
    syncPresenter: SyncSurfacePresenter,
    onOpenDataSource: () -> Unit,
    onOpenConflicts: () -> Unit,
    deletionRecoveryPresenter: AccountDeletionRecoveryPresenter?,
) {
    // Read once per composition, so the sync section and the conflicts row decide visibility from
    // the same snapshot. Collection pauses while the lifecycle is below its active state.
    val syncState by syncPresenter.surfaceState.collectAsStateWithLifecycle()
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = VelvitixSpacing.large,
                    vertical = VelvitixSpacing.large,
                ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.jumbo),
    ) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            // The cancel fallback is shown only when a deletion exists and its status is Active. A
            // null deletion or any other status hides it.
            AccountProfileBlock(
                email = email,
                modifier = Modifier.padding(VelvitixSpacing.xLarge),
                showCancelFallback =
                    state.deletion != null &&
                        state.deletion.status is AccountDeletionStatus.Active,
                onOpenPasswordChange = onOpenPasswordChange,
                passwordChangeEnabled = !state.isWorking,
            )
        }
        // Shown only while a deferred deletion request is reported.
        val recoveryPresenter = deletionRecoveryPresenter
        // With a null presenter the whole block is skipped and no flow is collected.
        if (recoveryPresenter != null) {
            // Collected only inside this branch, so the deferred-request flow is observed only
            // while a recovery presenter is supplied.
            val hasDeferred by
                recoveryPresenter.hasDeferredRequest.collectAsStateWithLifecycle()
            if (hasDeferred) {
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column {
                        // This row has no click handler. Its 56.dp minimum height matches the
                        // resolve row below so both rows line up.
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .padding(horizontal = VelvitixSpacing.large)
                                    .testTag("account-deletion-deferred-row"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Non-interactive: informational only.
                            Icon(
                                painter = painterResource(R.drawable.ic_trash),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The icon has a null content description, so this text is the only
                            // thing accessibility services read for the row.
                            Text(
                                text = stringResource(R.string.account_deletion_deferred_row),
                                modifier = Modifier.padding(start = VelvitixSpacing.large),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        HorizontalDivider(
                            modifier =
                                Modifier.padding(
                                    start = ACCOUNT_ICON_ROW_DIVIDER_INSET,
                                    end = VelvitixSpacing.large,
                                ),
                            color = MaterialTheme.colorScheme.outlineVariant,
                        )
                        // clickable comes before padding, so the padded area is part of the touch
                        // target. testTag comes last, so tests find the whole row.
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .clickable(
                                        enabled = !state.isWorking,
                                        role = Role.Button,
                                        onClick = recoveryPresenter::openResolveConfirmation,
                                    )
                                    .padding(horizontal = VelvitixSpacing.large)
                                    .testTag("account-deletion-deferred-resolve"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.account_deletion_deferred_resolve),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
        }
        // Sync section, shown only while sync is available.
        if (syncState.isAvailable) {
            AccountSyncSection(
                state = syncState,
                presenter = syncPresenter,
                onOpenDataSource = onOpenDataSource,
            )
        }
        // Placed between the sync section and the conflicts row. It is shown only when feedback is
        // non-null.
        state.feedback?.let { feedback ->
            AccountFeedbackLabel(feedback, Modifier.testTag("account-feedback"))
        }
        // Conflicts row, shown only while sync is available.
        if (syncState.isAvailable) {
            AccountConflictsSection(
                count = syncState.conflictBadgeCount,
                onOpenConflicts = onOpenConflicts,
            )
        }

        // Logout and deletion share one surface, separated by an inset divider.
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column {
                // Logout
                AccountDestructiveRow(
                    text = stringResource(R.string.account_logout),
                    icon = R.drawable.ic_logout,
                    enabled = !state.isWorking,
                    testTag = "account-logout-button",
                    onClick = presenter::requestLogout,
                )
                // Same inset as the divider in the deferred-deletion surface, so both surfaces
                // line up.
                HorizontalDivider(
                    modifier = Modifier.padding(start = ACCOUNT_ICON_ROW_DIVIDER_INSET, end = VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                // Delete: opens the account-deletion screen.
                AccountDestructiveRow(
                    text = stringResource(R.string.account_delete_link),
                    icon = R.drawable.ic_trash,
                    enabled = !state.isWorking,
                    testTag = "account-deletion-link",
                    destructive = true,
                    onClick = onOpenDeletion,
                )
            }
        }
    }
}
