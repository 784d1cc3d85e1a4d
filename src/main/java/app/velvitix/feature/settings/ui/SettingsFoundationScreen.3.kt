package app.velvitix.feature.settings.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

private val MIN_TOUCH_TARGET = 48.dp

private val SETTINGS_ICON_SIZE = 20.dp

private val SETTINGS_PROGRESS_WIDTH = 48.dp

@Composable
private fun SettingsReadStatus(
    state: SettingsUiState,
    onRetry: () -> Unit,
) {
    // Failures take precedence over saving, which takes precedence over loading; nothing is shown when idle.
    val failures = state.readFailures
    val hasFailures = failures.isNotEmpty()
    val status =
        when {
            hasFailures -> R.string.settings_read_failure_message
            state.mutationInFlight != null -> R.string.settings_saving_status
            // A refresh shows the same message as the initial load.
            state.isLoading || state.isRefreshing -> R.string.settings_loading_status
            else -> null
        } ?: return
    Surface(
        Modifier
            .fillMaxWidth()
            .testTag("settings-read-status"),
        shape = MaterialTheme.shapes.large,
        color =
            if (hasFailures) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighted so the message takes the remaining width and the retry button stays at the
            // end. Icon, bar and text merge into one accessibility node; the icon has no
            // description, so only the text is read.
            Row(
                Modifier
                    .weight(1f)
                    .testTag("settings-read-status-message")
                    .semantics(mergeDescendants = true) {
                        // Polite lets screen readers announce status changes, such as saving to
                        // failure, without interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasFailures) {
                    Icon(
                        painterResource(R.drawable.ic_warning),
                        contentDescription = null,
                        Modifier.size(SETTINGS_ICON_SIZE),
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                    )
                } else {
                    // Indeterminate bar; its semantics are cleared so the merged live region
                    // announces only the status text, not a progress description.
                    LinearProgressIndicator(
                        Modifier
                            .width(SETTINGS_PROGRESS_WIDTH)
                            .clearAndSetSemantics {},
                    )
                }
                Spacer(Modifier.width(VelvitixSpacing.medium))
                Text(
                    text = stringResource(status),
                    color = if (hasFailures) {
                        MaterialTheme.colorScheme.onErrorContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Retry is offered only for failed reads that can be retried.
            if (hasFailures && state.canRetryReads) {
                Spacer(Modifier.width(VelvitixSpacing.small))
                // The minimum height keeps the retry button at least MIN_TOUCH_TARGET tall even
                // when its text is shorter.
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier
                        .heightIn(min = MIN_TOUCH_TARGET)
                        .testTag("settings-read-retry"),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                ) { Text(stringResource(R.string.settings_try_again)) }
            }
        }
    }
}
