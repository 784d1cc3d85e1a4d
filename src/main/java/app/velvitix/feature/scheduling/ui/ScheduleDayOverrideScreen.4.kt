package app.velvitix.feature.scheduling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import java.util.Locale
import java.util.UUID

/**
 * Material's minimum touch target. It is applied as a minimum height, so the retry button is never
 * shorter than this, even with compact text.
 */
private val MIN_TOUCH_TARGET = 48.dp

private val ERROR_ICON_SIZE = 44.dp

// Full-screen load error with a retry button.
@Composable
private fun ScheduleDayOverrideError(
    onRetry: () -> Unit,
) {
    // A lazy list lets the message scroll when it doesn't fit, for example at large font scales.
    // When it fits, Arrangement.Center keeps it vertically centered.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("schedule-day-override-error")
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
                // Decorative only. The title below states the error, so screen readers skip the
                // icon.
                Icon(
                    painter = painterResource(R.drawable.ic_warning),
                    contentDescription = null,
                    modifier = Modifier.size(ERROR_ICON_SIZE),
                    tint = MaterialTheme.colorScheme.error,
                )
                Text(
                    text = stringResource(R.string.schedule_day_override_load_error_title),
                    modifier = Modifier.semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = stringResource(R.string.schedule_day_override_load_error_message),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Button(
                    onClick = onRetry,
                    modifier = Modifier
                        .padding(top = VelvitixSpacing.small)
                        .defaultMinSize(minHeight = MIN_TOUCH_TARGET)
                        .testTag("schedule-day-override-retry"),
                ) {
                }
            }
        }
    }
}

/**
 * Editor for a loaded override. Interval callbacks identify the interval by its UUID.
 */
@Composable
private fun ScheduleDayOverrideForm(
    ready: ScheduleDayOverrideEditorUiState.Ready,
    locale: Locale,
    is24Hour: Boolean,
    onModeChange: (ScheduleDayOverrideMode) -> Unit,
    onOpenTime: (UUID, Boolean) -> Unit,
    onRequestMakeEndEditable: (UUID) -> Unit,
    onAddInterval: () -> Unit,
    onDeleteInterval: (UUID) -> Unit,
) {
    // Editing is locked while a save is running or after it has finished.
    val isEditable = !ready.isSaving && !ready.isSaved
    // Derived from the draft's validation state, so it is recomputed whenever the draft changes.
    val validationMessage = scheduleDayOverrideValidationMessage(ready.draft.validation)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("schedule-day-override-form")
            .navigationBarsPadding(),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.large,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
    }
}
