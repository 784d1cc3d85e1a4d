package app.velvitix.feature.account.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.sync.ui.SyncSurfaceUiState

// Content of the account sync section: last successful sync, pending changes,
// error text, the sync-now action and the data source link.
@Composable
internal fun AccountSyncSectionContent(
    state: SyncSurfaceUiState,
    presenter: SyncSurfacePresenter,
    resolveChoice: () -> Unit,
) {
    Column {
        // Leads with the time of the last successful sync, or the "never"
        // label when there has been none.
        val lastSuccessLabel = stringResource(R.string.sync_account_last_success_label)
        val lastSuccessValue = state.lastSuccessAt?.let { formatSyncInstant(it) }
            ?: stringResource(R.string.sync_account_last_success_never)
        AccountLabeledRow(
            label = lastSuccessLabel,
            value = lastSuccessValue,
            valueTestTag = "account-sync-status-last-success",
        )
        // A count of zero hides both the pending row and its divider. Only a positive count is
        // shown.
        if (state.pendingChangeCount > 0) {
            AccountRowDivider()
            AccountLabeledRow(
                label = stringResource(R.string.sync_account_pending_label),
                value = state.pendingChangeCount.toString(),
                valueTestTag = "account-sync-status-pending",
            )
        }
        // The divider sits inside the let so that it appears only together with the error row.
        // When syncStatusErrorText returns null, no stray separator is left behind.
        syncStatusErrorText(state)?.let { errorText ->
            AccountRowDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = VelvitixSpacing.large,
                        vertical = VelvitixSpacing.medium,
                    )
                    .testTag("account-sync-status-error"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, since the adjacent text already carries the error
                // message for accessibility.
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.velvitixStatusColors.warning.accent,
                )
                Text(
                    text = errorText,
                    modifier = Modifier.padding(start = VelvitixSpacing.medium),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // This divider is unconditional because the last-success row above is always present, so
        // the sync-now row always has something to separate from.
        AccountRowDivider()
        // While a run is in flight the row shows the working label and is
        // disabled.
        val syncNowRunning = state.isRunning
        // The bound reference is remembered per presenter so that clickable receives the same
        // lambda on every recomposition instead of a new function object each time. A different
        // presenter instance yields a new reference.
        val requestServerChanges = remember(presenter) {
            presenter::requestServerChanges
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(enabled = !syncNowRunning, onClick = requestServerChanges)
                .padding(horizontal = VelvitixSpacing.large)
                .testTag("account-sync-now-button"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no description here because the text beside the icon names the action.
            Icon(
                painter = painterResource(R.drawable.ic_restore),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = VelvitixSpacing.medium)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = stringResource(
                    if (state.isRunning) {
                        R.string.sync_account_sync_now_working
                    } else {
                        R.string.sync_account_sync_now_action
                    },
                ),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The data source link and its divider render only while a choice is required. Otherwise
        // the section ends at the sync-now row.
        if (state.actionRequired) {
            AccountRowDivider()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    // Taps through to the data-source choice. Always
                    // enabled; only the sync-now row above gates on the
                    // running state.
                    .clickable(onClick = resolveChoice)
                    .padding(horizontal = VelvitixSpacing.large)
                    .testTag("account-sync-authority-choice-link"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Leading swap icon, the link label, and a trailing chevron
                // that carries the hint as its content description.
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_triangle_swap),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = VelvitixSpacing.medium)
                        .size(24.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                // The weight fills the leftover width, which pushes the chevron to the trailing
                // edge whatever the label length.
                Text(
                    text = stringResource(R.string.sync_account_data_source_link),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Icon(
                    painter = painterResource(R.drawable.ic_chevron_right),
                    contentDescription = stringResource(
                        R.string.sync_account_data_source_hint,
                    ),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
