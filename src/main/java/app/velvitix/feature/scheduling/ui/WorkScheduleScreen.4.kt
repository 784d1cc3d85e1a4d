package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

// Loading and error states shown while the work schedule is being fetched or has failed.
private val MIN_TOUCH_TARGET = 48.dp
private val EMPTY_STATE_ICON_SIZE = 44.dp

@Composable
private fun WorkScheduleLoadingState(testTag: String) {
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block below.
    val loadingText = stringResource(R.string.work_schedule_loading)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag(testTag)
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner has no visible text, so this description is what screen readers announce.
        CircularProgressIndicator(
            modifier = Modifier.semantics { contentDescription = loadingText },
        )
    }
}

@Composable
private fun WorkScheduleErrorState(
    detail: String?,
    onRetry: () -> Unit,
    testTag: String = "work-schedule-error",
) {
    // A lazy list lets the error content scroll when it does not fit, for example at large font
    // scales, while Arrangement.Center keeps it centred when it does fit.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag(testTag)
            .navigationBarsPadding(),
        contentPadding = PaddingValues(VelvitixSpacing.jumbo),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Marked decorative because the heading below already states the error.
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(EMPTY_STATE_ICON_SIZE),
                    tint = MaterialTheme.colorScheme.error,
                )
                // Marked as a heading so screen readers can jump straight to it.
                Text(
                    text = stringResource(R.string.work_schedule_load_error_title),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                // Only null falls back to the generic message; an empty detail string shows blank
                // text.
                Text(
                    text = detail ?: stringResource(R.string.work_schedule_load_error_message),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // Holds the retry button at least 48dp tall so it stays easy to tap.
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .padding(top = VelvitixSpacing.small)
                        .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                        .testTag("work-schedule-retry"),
                ) { Text(stringResource(R.string.action_retry)) }
            }
        }
    }
}
