package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import app.velvitix.feature.appointments.ui.regularAppointmentSummaryValue

private val CLIENT_DETAIL_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium,
)

@Composable
fun ClientDetailCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card adds only vertical padding; each row supplies its own horizontal padding.
    VelvitixRoleGroupedCard(
        colorRole = VelvitixRoleGroupedCardColorRole.Sidewalk,
        shape = MaterialTheme.shapes.large,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(vertical = VelvitixSpacing.xSmall),
    ) {
        Column(content = content)
    }
}

@Composable
private fun ClientDetailEmptyHistory(message: String) {
    // This reuses the card and row padding so the empty message lines up with filled rows.
    ClientDetailCard {
        Text(
            text = message,
            modifier = Modifier.padding(CLIENT_DETAIL_ROW_PADDING),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun ClientDetailSectionHeader(title: String) {
    // Heading semantics let screen readers jump between sections. There is no bottom padding, so
    // the content below sets the gap.
    Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = VelvitixSpacing.large, top = VelvitixSpacing.small, end = VelvitixSpacing.large)
            .semantics { heading() },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ClientDetailDivider() {
    // The start inset equals the rows' horizontal padding, so the divider lines up with row text.
    HorizontalDivider(
        modifier = Modifier.padding(start = VelvitixSpacing.large),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * Only lastStartsAt is formatted here, as a short day and month; the rest of the text comes from
 * regularAppointmentSummaryValue in the appointments feature.
 */
@Composable
private fun clientRegularAppointmentValue(
    summary: ClientRegularAppointmentSummary,
    formatter: ClientDetailFormatter,
): String = regularAppointmentSummaryValue(
    summary,
    formatter.shortDayAndMonth(summary.lastStartsAt),
)
