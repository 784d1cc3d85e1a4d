/*
 * Renders one recent operation as a tappable row. The public composable branches on the operation
 * kind and turns a ledger item or an expense item into an icon, a title, detail lines and an
 * optional signed amount. It passes these to a private layout that both kinds share. The layout
 * colours the icon and the amount by the amount's sign. It merges the row into a single
 * accessibility node, so the row reads and clicks as one button. A click passes only the entry id
 * or the expense id to the caller's callback, and the row keeps no state of its own.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.velvitixStatusColors
import app.velvitix.core.presentation.ledger.LedgerRowText
import app.velvitix.core.presentation.ledger.ledgerRowIconRes
import app.velvitix.core.presentation.ledger.ledgerRowTexts
import java.time.ZoneId
import java.util.UUID

/**
 * One payment, charge or expense row of the dashboard's recent operations and of the operations
 * list. A ledger row opens the entry, an expense row opens the expense.
 */
@Composable
internal fun AccountingOperationRow(
    operation: AccountingRecentOperationContent,
    zoneId: ZoneId,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    onOpenLedgerEntry: (UUID) -> Unit,
    onOpenExpense: (UUID) -> Unit,
    shape: Shape = RectangleShape,
) {
    // The branch decides which callback the row fires and which id it carries. Ledger rows report
    // the primary entry's id. Expense rows report the id of the expense's current version. Both
    // kinds reuse that id in their test tags.
    when (operation) {
        is AccountingRecentOperationContent.Ledger -> {
            val item = operation.item
            // The primary entry supplies the package reference, the void mark and the id. The
            // click handler and the test tag below depend on that id.
            val entry = item.primaryEntry
            // The package title depends on two facts: whether the entry references a package at
            // all, and whether that package was loaded into the operation. The missing-package
            // string is passed as the fallback. The appointment date text stays null when the
            // operation has no appointment or the appointment has no start.
            val texts = ledgerRowTexts(
                item = item,
                packageTitle = LedgerRowText.packageTitle(
                    hasPackage = entry.packageId != null,
                    resolvedTitle = operation.clientPackage?.title,
                    missingTitleFallback = stringResource(R.string.accounting_package_missing),
                ),
                appointmentDateText = operation.appointment?.startsAt?.let { formatter.listDate(it, zoneId) },
            )
            // A client that could not be resolved does not drop the row. The row is labelled with
            // the missing-client string instead.
            val clientName = operation.client?.name ?: stringResource(R.string.accounting_client_missing)
            // listOfNotNull drops an absent note and an absent corrections flag, so no blank lines
            // appear. The order is client, date and time, note, corrections. A voided entry passes
            // a null amount, so it shows the no-amount text in the neutral colour.
            AccountingOperationRowLayout(
                iconRes = item.iconKind.ledgerRowIconRes,
                title = texts.title,
                details = listOfNotNull(
                    clientName,
                    formatter.listDateTime(item.displayDate, zoneId),
                    texts.note,
                    stringResource(R.string.accounting_has_corrections).takeIf { item.hasCorrections },
                ),
                amountMinor = item.displayAmountMinor?.takeIf { entry.voidedAt == null },
                formatter = formatter,
                enabled = enabled,
                onClickLabel = stringResource(R.string.accounting_open_operation),
                onClick = { onOpenLedgerEntry(entry.id) },
                testTag = "accounting-operation-${entry.id}",
                shape = shape,
            )
        }

        is AccountingRecentOperationContent.Expense -> {
            // Expense rows carry no client, package or appointment context, so their details are
            // only the date and time and the corrections flag.
            val item = operation.item
            // Every expense uses the same fixed icon, whatever its amount.
            AccountingOperationRowLayout(
                iconRes = R.drawable.ic_expense,
                title = item.displayTitle,
                details = listOfNotNull(
                    formatter.listDateTime(item.displayDate, zoneId),
                    stringResource(R.string.accounting_has_corrections).takeIf { item.hasCorrections },
                ),
                // displayAmountMinor is already negative as an outflow; a cancelled expense shows
                // no amount.
                amountMinor = item.takeIf { it.cancelledAt == null }?.displayAmountMinor,
                formatter = formatter,
                enabled = enabled,
                onClickLabel = stringResource(R.string.accounting_open_expense),
                onClick = { onOpenExpense(item.current.id) },
                testTag = "accounting-expense-${item.current.id}",
                shape = shape,
            )
        }
    }
}

/**
 * Shared by both row kinds. Each detail string gets its own single line, in list order. A null
 * amount shows the no-amount string instead of a formatted figure.
 */
@Composable
private fun AccountingOperationRowLayout(
    iconRes: Int,
    title: String,
    details: List<String>,
    amountMinor: Long?,
    formatter: AccountingDashboardFormatter,
    enabled: Boolean,
    onClickLabel: String,
    onClick: () -> Unit,
    testTag: String,
    shape: Shape,
) {
    // Positive amounts take the success colour and negative ones the error colour; a missing or
    // zero amount stays neutral.
    val amountColor = when {
        amountMinor == null || amountMinor == 0L -> MaterialTheme.colorScheme.onSurfaceVariant
        amountMinor > 0L -> MaterialTheme.velvitixStatusColors.success.accent
        else -> MaterialTheme.colorScheme.error
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // clickable comes before padding, so the padded area is part of the touch target.
        // mergeDescendants gathers the icon, the texts and the amount into one semantics node,
        // which carries the button role and the click label.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, role = Role.Button, onClickLabel = onClickLabel, onClick = onClick)
                .testTag(testTag)
                .padding(horizontal = VelvitixSpacing.large, vertical = VelvitixSpacing.medium)
                .semantics(mergeDescendants = true) {},
            horizontalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description. It takes the amount colour
            // as its tint, so for example an amount of -2500 tints the icon with the error colour
            // as well.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = amountColor,
                modifier = Modifier.size(20.dp),
            )
            // weight(1f) gives the text column whatever width is left after the icon and the
            // amount. Long titles and details are cut with an ellipsis, while the amount keeps its
            // natural width at the end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.xSmall),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                details.forEach { detail ->
                    Text(
                        text = detail,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // compactMoney receives the amount in minor units, with its sign intact. A null amount
            // falls back to the no-amount string, which takes the neutral colour.
            Text(
                text = amountMinor?.let(formatter::compactMoney) ?: stringResource(R.string.accounting_no_amount),
                color = amountColor,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
