package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

// Content of the calendar settings warning: title, stale or initial explanation and a retry button.
@Composable
private fun CalendarSettingsWarningContent(isStale: Boolean, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        Text(
            stringResource(R.string.calendar_settings_error),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(
                if (isStale) {
                    R.string.calendar_settings_error_stale
                } else {
                    R.string.calendar_settings_error_initial
                },
            ),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        TextButton(onClick = onRetry) { Text(stringResource(R.string.calendar_settings_retry)) }
    }
}

// Shows a retryable error when loading the ledger failed, otherwise a loading or refreshing indicator.
@Composable
private fun CalendarLedgerStatusCard(isAvailable: Boolean, isRefreshing: Boolean, hasFailure: Boolean, onRetry: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = VelvitixSpacing.small).testTag("calendar-ledger-status"),
        shape = MaterialTheme.shapes.large,
        color = if (hasFailure) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface,
    ) {
        // Failure takes precedence over refreshing: with both flags true, only the error and retry
        // button show, never the spinner.
        if (hasFailure) {
            Column(
                modifier = Modifier.padding(VelvitixSpacing.large),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
            ) {
                Text(
                    stringResource(R.string.calendar_ledger_error),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(
                        if (isAvailable) {
                            R.string.calendar_ledger_error_stale
                        } else {
                            R.string.calendar_ledger_error_initial
                        },
                    ),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
                TextButton(onClick = onRetry) { Text(stringResource(R.string.calendar_ledger_retry)) }
            }
        } else {
            Row(
                modifier = Modifier.padding(VelvitixSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner is indeterminate in both states; only the label tells a first load
                // from a refresh.
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                Text(
                    stringResource(
                        if (isRefreshing) {
                            R.string.calendar_ledger_refreshing
                        } else {
                            R.string.calendar_ledger_loading
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
