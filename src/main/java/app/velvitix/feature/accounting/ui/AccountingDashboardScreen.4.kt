package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

import java.time.LocalDate

@Composable
private fun AccountingDashboardRefreshOverlay() {
    val label = stringResource(R.string.accounting_refreshing)
    // The overlay fills the whole screen with a translucent scrim. A non-clickable Material 3
    // Surface consumes pointer input, so taps do not reach the list underneath while it is shown.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag("accounting-refreshing")
            .semantics {
                // A polite live region lets screen readers announce the refresh without
                // interrupting speech. The description reuses the visible label, so what is spoken
                // matches what is shown.
                liveRegion = LiveRegionMode.Polite
                contentDescription = label
            },
        color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.28f),
    ) {
        Text(
            text = stringResource(R.string.accounting_refreshing),
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun AccountingDashboardContent(
    content: AccountingDashboardContent,
    overlay: AccountingDashboardOverlay,
    today: LocalDate,
    formatter: AccountingDashboardFormatter,
    callbacks: AccountingDashboardCallbacks,
    contentEnabled: Boolean,
    staleFailure: Boolean,
    areExpensesEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val projection = content.projection
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("accounting-dashboard-list"),
        contentPadding = PaddingValues(
            start = VelvitixSpacing.large,
            top = VelvitixSpacing.medium,
            end = VelvitixSpacing.large,
            bottom = VelvitixSpacing.jumbo,
        ),
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // The stale-failure card is the first item, so it appears above the period card.
        if (staleFailure) {
            // Every item has a stable key, so showing or hiding this card does not shift the
            // identity and saved state of the items below it.
            item(key = "stale-failure") {
                AccountingStaleFailureCard(callbacks.onRetry)
            }
        }
        item(key = "period") {
            AccountingPeriodCard(content, overlay, today, formatter, contentEnabled, areExpensesEnabled, callbacks)
        }
        item(key = "debts") {
            AccountingDebtCard(
                projection.debtMinor,
                projection.debtClients,
                formatter,
                contentEnabled,
                callbacks.onAddPayment,
            )
        }
        accountingSectionTitle("recent-title", R.string.accounting_recent_section, "accounting-recent-title")
        item(key = "recent") {
            AccountingRecentOperationsCard(
                content.recentOperations,
                projection.period.zoneId,
                formatter,
                contentEnabled,
                areExpensesEnabled,
                callbacks.onOpenLedgerEntry,
                callbacks.onOpenExpense,
            )
        }
    }
}

/**
 * Each section title is its own list item and is marked as a heading, so screen readers can jump
 * between sections.
 */
private fun LazyListScope.accountingSectionTitle(
    key: String,
    textRes: Int,
    testTag: String,
) {
    item(key = key) {
        Text(
            text = stringResource(textRes),
            modifier = Modifier
                .padding(start = VelvitixSpacing.xSmall, top = VelvitixSpacing.small)
                .testTag(testTag)
                .semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun AccountingStaleFailureCard(onRetry: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("accounting-stale-failure")
            .semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Text(
            text = stringResource(R.string.accounting_stale_failure),
            modifier = Modifier
                .clickable(onClick = onRetry)
                .padding(VelvitixSpacing.large),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}
