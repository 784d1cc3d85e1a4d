package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSegmentedControl
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.accounting.domain.AccountingDashboardProjection
import app.velvitix.feature.accounting.domain.AccountingPeriod

import java.time.LocalDate

@Composable
internal fun AccountingStaleFailureCard(onRetry: () -> Unit) {
    // Draws no background of its own; the onErrorContainer text colours read correctly only on an
    // errorContainer surface supplied by the caller.
    Column(
        Modifier.padding(VelvitixSpacing.large),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
    ) {
        Text(
            stringResource(R.string.accounting_stale_error_title),
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.accounting_stale_error_message),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Aligned to the end edge of the column, unlike the text above it.
        TextButton(onClick = onRetry, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.action_retry))
        }
    }
}

@Composable
private fun AccountingPeriodCard(
    content: AccountingDashboardContent,
    overlay: AccountingDashboardOverlay,
    today: LocalDate,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    areExpensesEnabled: Boolean,
    callbacks: AccountingDashboardCallbacks,
) {
    val projection: AccountingDashboardProjection = content.projection
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(VelvitixSpacing.large), verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium)) {
            // The selector and summary share one enabled flag, so all period controls lock
            // together.
            AccountingPeriodSelector(projection.period.period, enabled, callbacks.onSelectPeriod)
            AccountingPeriodSummary(
                formatter.periodTitle(projection.period),
                projection.period,
                overlay,
                today,
                formatter,
                formatter.compactMoney(projection.netMinor),
                enabled,
                callbacks.onOpenPeriodPicker,
                callbacks.onDismissPeriodPicker,
                callbacks.onSelectDate,
                callbacks.onPreviousPeriod,
                callbacks.onNextPeriod,
            )
            // Only the metrics see the expenses flag; the period controls and net total show
            // either way.
            AccountingMetrics(projection, formatter, areExpensesEnabled)
        }
    }
}

@Composable
private fun AccountingPeriodSelector(
    selected: AccountingPeriod,
    enabled: Boolean,
    onSelect: (AccountingPeriod) -> Unit,
) {
    // Segments follow the enum declaration order, so reordering entries reorders the control.
    val periods = AccountingPeriod.entries
    // Remembered so the tag lambda keeps one identity across recompositions. Tags come from the
    // enum name, lowercased without regard to locale, so renaming an entry changes its tag.
    val tagOf = remember { { period: AccountingPeriod -> "accounting-period-${period.name.lowercase()}" } }
    VelvitixSegmentedControl(
        options = periods,
        selected = selected,
        onSelect = onSelect,
        label = { period -> stringResource(period.titleRes) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        tag = tagOf,
    )
}
