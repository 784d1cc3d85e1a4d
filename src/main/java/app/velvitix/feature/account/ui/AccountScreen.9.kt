package app.velvitix.feature.account.ui

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.presentation.time.systemTimeOfDayFormat
import app.velvitix.feature.sync.ui.SyncSurfaceUiState
import java.time.Instant
import java.time.ZoneId

// Puts label and value on one row when both fit the available width, otherwise stacks them.
@Composable
internal fun accountLabeledRowContent(
    label: String,
    value: String,
    style: TextStyle,
    density: Density,
    measurer: TextMeasurer,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    // Recomputed only when text, style, width or density change; the measurer is not a key.
    val fitsInline = remember(
        label,
        value,
        style,
        boxWithConstraints.maxWidth,
        density,
    ) {
        val maxWidthPx = with(density) { boxWithConstraints.maxWidth.toPx() }
        val spacingPx = with(density) { VelvitixSpacing.medium.toPx() }
        // No wrapping and one line give the text's full single-line width, so long text reports
        // its true width rather than a wrapped one.
        val labelWidthPx = measurer.measure(
            text = AnnotatedString(label),
            style = style,
            softWrap = false,
            maxLines = 1,
        ).size.width
        val valueWidthPx = measurer.measure(
            text = AnnotatedString(value),
            style = style,
            softWrap = false,
            maxLines = 1,
        ).size.width

        // Inline only when both natural widths plus the gap fit. Example: 120px + 200px + 32px
        // (16dp at density 2) = 352px ≤ 360px fits.
        labelWidthPx + valueWidthPx + spacingPx <= maxWidthPx
    }

    if (fitsInline) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = label, style = style)
            // Takes all leftover width, pushing the value to the end edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = value,
                style = style,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = label, style = style)
            Text(
                text = value,
                style = style,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun AccountRowDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

@Composable
private fun syncStatusErrorText(
    state: SyncSurfaceUiState,
): String? = when {
    // Order matters: the first flag that is true wins, so an outdated client hides transport,
    // action and attention errors. No flag set gives null.
    state.clientOutdated -> stringResource(R.string.sync_account_error_client_outdated)
    state.transportFailure -> stringResource(R.string.sync_account_error_transport)
    state.actionRequired -> stringResource(R.string.sync_account_error_action_required)
    state.attentionRequired -> stringResource(R.string.sync_account_error_attention)
    else -> null
}

@Composable
private fun formatSyncInstant(
    instant: Instant,
): String {
    // Uses the first, preferred locale of the configuration list.
    val locale = LocalConfiguration.current.locales[0]
    val context = LocalContext.current
    val is24Hour = DateFormat.is24HourFormat(context)
    // Cached per locale and 24-hour setting. The zone is read once when the formatter is built and
    // is not a key.
    val formatter = remember(locale, is24Hour) {
        systemTimeOfDayFormat(
            locale,
            is24Hour,
        ).dateTimeFormatter(
            "d MMM yyyy",
            ZoneId.systemDefault(),
        )
    }

    return formatter.format(instant)
}
