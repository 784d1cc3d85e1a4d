package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * Shows a strip only while refreshing or after a failure. Loading and Ready draw nothing, so
 * callers can always place this without checking the state first.
 */
@Composable
fun AccountingFeatureVisibilityStatus(
    state: AccountingFeatureVisibilityState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when (state) {
        is AccountingFeatureVisibilityState.Refreshing -> {
            Surface(
                modifier = modifier
                    .fillMaxWidth()
                    .testTag("accounting-feature-visibility-refreshing")
                    .semantics(mergeDescendants = true) {
                        // Polite lets screen readers announce the strip without cutting off
                        // current speech. Merging descendants makes the strip read as one unit.
                        liveRegion = LiveRegionMode.Polite
                    },
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
            }
        }

        is AccountingFeatureVisibilityState.Failed -> {
            Surface(
                modifier = modifier
                    .fillMaxWidth()
                    .testTag("accounting-feature-visibility-failure")
                    .semantics {
                        // Descendants are not merged here, so the message and the retry button
                        // stay separate focus targets and the button stays reachable on its own.
                        liveRegion = LiveRegionMode.Polite
                    },
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Row(
                    modifier = Modifier.padding(
                        start = VelvitixSpacing.large,
                        top = VelvitixSpacing.xSmall,
                        end = VelvitixSpacing.xSmall,
                        bottom = VelvitixSpacing.xSmall,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.accounting_feature_visibility_error),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        onClick = onRetry,
                        modifier = Modifier.testTag("accounting-feature-visibility-retry"),
                    ) {
                    }
                }
            }
        }

        // Nothing is shown while loading or once ready.
        AccountingFeatureVisibilityState.Loading,
        is AccountingFeatureVisibilityState.Ready,
        -> {
        }
    }
}


@Composable
private fun AccountingDashboardLoading() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("accounting-loading"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No progress value is passed, so the indicator spins with no set end.
            CircularProgressIndicator()
            Text(
                text = stringResource(R.string.accounting_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
