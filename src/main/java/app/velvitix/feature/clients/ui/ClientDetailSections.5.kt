package app.velvitix.feature.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixFormRowLine
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.domain.ledger.ClientLedgerBalance
import app.velvitix.core.domain.ledger.ClientLedgerBalanceState

/**
 * Other client detail rows use this so they keep the same insets.
 */
internal val CLIENT_DETAIL_ROW_PADDING = PaddingValues(
    horizontal = VelvitixSpacing.large,
    vertical = VelvitixSpacing.medium
)

@Composable
private fun ClientDetailBalanceRow(
    balance: ClientLedgerBalance?,
    formatter: ClientDetailFormatter
) {
    // With no balance the row shows a fixed unavailable text rather than a zero amount, so it
    // never gets a debt, prepayment or settled status or colour.
    if (balance == null) {
        ClientDetailValueRow(
            label = stringResource(R.string.client_detail_balance),
            value = stringResource(R.string.client_detail_balance_unavailable)
        )
        return
    }
    ClientDetailRichValueRow(
        label = stringResource(R.string.client_detail_balance),
        value = formatter.money(balance.balanceMinor),
        status = stringResource(
            when (balance.state) {
                ClientLedgerBalanceState.DEBT -> R.string.client_detail_balance_debt
                ClientLedgerBalanceState.PREPAYMENT -> R.string.client_detail_balance_prepayment
                ClientLedgerBalanceState.SETTLED -> R.string.client_detail_balance_settled
            }
        ),
        valueColor = when (balance.state) {
            ClientLedgerBalanceState.DEBT -> MaterialTheme.colorScheme.onErrorContainer
            // Material's colour scheme has no success role, so prepayment uses the app's status
            // colours.
            ClientLedgerBalanceState.PREPAYMENT -> MaterialTheme.velvitixStatusColors.success.onContainer
            ClientLedgerBalanceState.SETTLED -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
}

@Composable
internal fun ClientDetailValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // Padding comes after fillMaxWidth, so it insets the content inside the full-width row, and
    // both layouts share the same insets.
    val rowModifier = modifier
        .fillMaxWidth()
        .padding(CLIENT_DETAIL_ROW_PADDING)
    // At large font scales the label is stacked above the value instead of sharing one line.
    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall)
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        return
    }
    VelvitixFormRowLine(
        modifier = rowModifier,
        label = { Text(label, style = MaterialTheme.typography.bodyLarge) },
        value = {
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.End
            )
        },
        labelWeight = 0.5f
    )
}
