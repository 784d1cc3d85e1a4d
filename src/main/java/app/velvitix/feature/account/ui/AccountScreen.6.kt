package app.velvitix.feature.account.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixActionColors
import app.velvitix.feature.sync.ui.SyncSurfacePresenter
import app.velvitix.feature.sync.ui.SyncSurfaceUiState
import app.velvitix.feature.sync.ui.SyncSurfaceViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenDataSource: () -> Unit = {},
    viewModel: AccountViewModel = hiltViewModel(),
    syncViewModel: SyncSurfaceViewModel = hiltViewModel(),
) {}

/**
 * A full-width row for destructive account actions. Icon and title both take the theme's
 * destructive action color, and the trailing chevron appears only when showsChevron is set.
 */
@Composable
private fun AccountDestructiveRow(
    title: String,
    iconRes: Int,
    enabled: Boolean,
    testTag: String,
    showsChevron: Boolean = false,
    onClick: () -> Unit,
) {
    val destructive = MaterialTheme.velvitixActionColors.destructive
    // Modifier order matters here: clickable comes before padding, so the touch area and ripple
    // span the full row, inner padding included. The 56dp minimum height keeps the row a
    // comfortable touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = VelvitixSpacing.large)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text already states the action.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = destructive,
        )
        // weight(1f) makes the title take all leftover width, which pushes the optional chevron to
        // the end edge.
        Text(
            text = title,
            modifier = Modifier
                .padding(start = VelvitixSpacing.large)
                .weight(1f),
            color = destructive,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (showsChevron) {
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun AccountSessionUnavailableContent(
    state: AccountAccessUiState,
    onRetry: () -> Unit,
) {
    // The column scrolls so that the retry button stays reachable on short screens or with large
    // font scaling.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xxLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AccountAuthHero(
            R.drawable.ic_shield_lock,
            MaterialTheme.colorScheme.tertiary,
            stringResource(R.string.account_session_unavailable_title),
            stringResource(R.string.account_session_unavailable_message),
        )
        // The feedback label is composed only when the state carries feedback.
        state.feedback?.let { feedback ->
            AccountFeedbackLabel(feedback)
        }
        AccountPrimaryButton(
            stringResource(R.string.account_gate_retry),
            stringResource(R.string.account_loading),
            state.isWorking,
            true,
            onRetry,
            testTag = "account-session-retry",
        )
    }
}

@Composable
private fun AccountSyncSection(
    state: SyncSurfaceUiState,
    presenter: SyncSurfacePresenter,
    onOpenDataSource: () -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
    ) {
    }
}
