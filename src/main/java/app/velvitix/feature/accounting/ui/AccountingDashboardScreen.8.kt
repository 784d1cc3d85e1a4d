package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixCalendarColors
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.feature.accounting.domain.AccountingDebtClient
import java.util.UUID

@Composable
private fun AccountingDebtCard(
    debtMinor: Long,
    debtClients: List<AccountingDebtClient>,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    onAddPayment: (UUID) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
        Column {
            AccountingDebtSummary(debtMinor, formatter)
            // Only the first five debtors are listed; the remainder is shown as a count.
            debtClients.take(5).forEach { client ->
                HorizontalDivider(color = MaterialTheme.velvitixCalendarColors.separator)
                // Each tap passes the debtor's client id to onAddPayment. The enabled flag is
                // handed on to every row.
                AccountingDebtRow(
                    client = client,
                    formatter = formatter,
                    enabled = enabled,
                    onClick = { onAddPayment(client.client.id) },
                )
            }
            // The hidden count must use the same limit as take(5) above. For example, 8 debtors
            // give five rows and a "3 more" line. With five or fewer debtors, nothing extra is
            // shown.
            if (debtClients.size > 5) {
                HorizontalDivider(color = MaterialTheme.velvitixCalendarColors.separator)
                Text(
                    stringResource(R.string.accounting_more_clients, formatter.clientCount(debtClients.size - 5)),
                    modifier = Modifier.padding(VelvitixSpacing.large),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun AccountingDebtSummary(
    debtMinor: Long,
    formatter: AccountingDashboardFormatter,
) {
    // Only a positive amount counts as debt. Zero or a negative balance shows the check icon and
    // the no-debts text, and the amount is hidden.
    val hasDebt = debtMinor > 0
    val tint = if (hasDebt) MaterialTheme.colorScheme.error else MaterialTheme.velvitixStatusColors.success.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium)
            .testTag("accounting-debt-summary"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already states the same
        // debt state.
        Icon(
            painterResource(if (hasDebt) R.drawable.ic_warning else R.drawable.ic_check),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tint,
        )
        // weight(1f) lets the label take the free width, so the amount stays at the right edge.
        // The amount is cut to one line with an ellipsis.
        Text(
            text = stringResource(if (hasDebt) R.string.accounting_current_debt else R.string.accounting_no_debts),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (hasDebt) {
            Text(
                text = formatter.compactMoney(debtMinor),
                color = tint,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
