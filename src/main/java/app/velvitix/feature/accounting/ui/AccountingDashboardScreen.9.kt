package app.velvitix.feature.accounting.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.feature.accounting.domain.AccountingDebtClient
import app.velvitix.feature.accounting.domain.AccountingPeriod

// Minimum height of tappable actions on the dashboard.
private val MIN_TOUCH_TARGET: Dp = 48.dp

@Composable
private fun AccountingDebtRow(
    client: AccountingDebtClient,
    formatter: AccountingDashboardFormatter,
    enabledPaymentAction: Boolean,
    onAddPayment: () -> Unit,
) {
    // The client id in the tag lets tests find one row. Two clients with the same id would give
    // duplicate tags.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = VelvitixSpacing.large,
                top = VelvitixSpacing.small,
                end = VelvitixSpacing.small,
                bottom = VelvitixSpacing.small,
            )
            .testTag("accounting-debt-${client.client.id}"),
        horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the name only the width left after the amount and button, so a long
        // name is cut to one line with an ellipsis instead of pushing the payment button off
        // screen.
        Text(
            text = client.client.name,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The amount is given in minor units and shown in the error colour.
        Text(
            text = formatter.compactMoney(client.debtMinor),
            color = MaterialTheme.colorScheme.error,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The 48dp minimum height applies even when the button is disabled.
        TextButton(
            modifier = Modifier
                .heightIn(min = MIN_TOUCH_TARGET)
                .testTag("accounting-debt-payment-${client.client.id}"),
            enabled = enabledPaymentAction,
            onClick = onAddPayment,
        ) {
            Icon(
                imageVector = AccountingDashboardIcons.Add,
                contentDescription = null,
                tint = LocalContentColor.current,
            )
        }
    }
}

/**
 * The when has no else branch, so adding an AccountingPeriod value will not compile until it gets
 * a title here.
 */
@get:StringRes
private val AccountingPeriod.titleRes: Int
    get() = when (this) {
        AccountingPeriod.DAY -> R.string.accounting_period_day
        AccountingPeriod.WEEK -> R.string.accounting_period_week
        AccountingPeriod.MONTH -> R.string.accounting_period_month
        AccountingPeriod.YEAR -> R.string.accounting_period_year
    }
