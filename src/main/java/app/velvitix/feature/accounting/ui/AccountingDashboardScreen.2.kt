package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixMenuAction
import app.velvitix.core.designsystem.VelvitixMenuAnchor
import app.velvitix.core.designsystem.VelvitixSpacing
import app.velvitix.core.designsystem.VelvitixToolbarIconButton

/**
 * A minimum only, so larger text or font scaling can make the bar grow.
 */
private val TOP_BAR_HEIGHT = 56.dp

@Composable
private fun AccountingDashboardTopBar(
    callbacks: AccountingDashboardCallbacks,
    areExpensesEnabled: Boolean,
    arePackagesEnabled: Boolean,
    featureActionsEnabled: Boolean,
) {
    // Remembered only for this composition, so the menu starts closed each time the bar enters
    // composition.
    var menuExpanded by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TOP_BAR_HEIGHT)
            .padding(horizontal = VelvitixSpacing.xSmall),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VelvitixToolbarIconButton(
            iconRes = R.drawable.ic_services_list,
            contentDescription = stringResource(R.string.accounting_open_operations),
            onClick = callbacks.onOpenOperations,
            modifier = Modifier.testTag("accounting-open-operations"),
        )
        // Visibility and enablement are separate. The button shows only when packages are on, and
        // featureActionsEnabled can still disable it.
        if (arePackagesEnabled) {
            VelvitixToolbarIconButton(
                iconRes = R.drawable.ic_ticket,
                contentDescription = stringResource(R.string.accounting_open_packages),
                onClick = callbacks.onOpenPackages,
                modifier = Modifier.testTag("accounting-open-packages"),
                enabled = featureActionsEnabled,
            )
        } else {
            // Stands in for the packages button so the left side keeps two slots. If each toolbar
            // button is 48 dp wide, that is 96 dp, matching the box on the right, and the weighted
            // title stays centred.
            Spacer(modifier = Modifier.size(48.dp))
        }
        // The weight takes whatever width the side slots leave. One line with an ellipsis keeps a
        // long title from making the bar taller than its minimum.
        Text(
            text = stringResource(R.string.accounting_title),
            modifier = Modifier
                .weight(1f)
                .testTag("accounting-title")
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Fixed at 96 dp to balance the two left-hand slots. Changing either side's width moves
        // the title off centre.
        Box(
            modifier = Modifier.width(96.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            VelvitixMenuAnchor(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
                actions = buildList {
                    // Payment is always added and never gated by featureActionsEnabled, so the
                    // menu is never empty and the add button needs no enabled flag.
                    add(
                        VelvitixMenuAction(
                            label = stringResource(R.string.accounting_add_payment),
                            iconRes = R.drawable.ic_payment_circle,
                            onClick = {
                                menuExpanded = false
                                callbacks.onCreatePayment()
                            },
                            testTag = "accounting-add-payment",
                            iconTestTag = "accounting-add-payment-icon",
                        ),
                    )
                    if (areExpensesEnabled) {
                        add(
                            VelvitixMenuAction(
                                label = stringResource(R.string.accounting_add_expense),
                                iconRes = R.drawable.ic_expense,
                                onClick = {
                                    menuExpanded = false
                                    callbacks.onCreateExpense()
                                },
                                testTag = "accounting-add-expense",
                                iconTestTag = "accounting-add-expense-icon",
                                enabled = featureActionsEnabled,
                            ),
                        )
                    }
                    if (arePackagesEnabled) {
                        add(
                            VelvitixMenuAction(
                                label = stringResource(R.string.accounting_add_package),
                                iconRes = R.drawable.ic_ticket,
                                onClick = {
                                    menuExpanded = false
                                    callbacks.onCreatePackage()
                                },
                                testTag = "accounting-add-package",
                                iconTestTag = "accounting-add-package-icon",
                                enabled = featureActionsEnabled,
                            ),
                        )
                    }
                },
            ) {
                // Only opens the menu. Each action both closes it and does the work.
                VelvitixToolbarIconButton(
                    iconRes = R.drawable.ic_add,
                    contentDescription = stringResource(R.string.accounting_add_action),
                    onClick = { menuExpanded = true },
                    modifier = Modifier.testTag("accounting-add-menu"),
                )
            }
        }
    }
}

@Composable
private fun FeatureUnavailableCard(
    description: String,
    actionLabel: String,
    onAction: () -> Unit,
    testTag: String,
) {
    // The caller's tag gets a prefix. For example, "packages" yields "accounting-packages" for the
    // card and "accounting-packages-open" for its button.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("accounting-$testTag"),
    ) {
        Column(
            modifier = Modifier.padding(VelvitixSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.small),
        ) {
            Text(description, style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(
                onClick = onAction,
                modifier = Modifier.testTag("accounting-$testTag-open"),
                contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
            ) { Text(actionLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}

@Composable
private fun AccountingEmptyState(onCreatePayment: () -> Unit, enabled: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(VelvitixSpacing.xLarge)
            .testTag("accounting-empty"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(VelvitixSpacing.medium),
    ) {
        // Decorative, so it has no content description. The heading below carries the meaning for
        // screen readers.
        Icon(
            painterResource(R.drawable.ic_payment_circle),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .size(48.dp)
                .testTag("accounting-empty-icon"),
        )
        Text(
            text = stringResource(R.string.accounting_empty_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.accounting_empty_description),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Same label as the top bar's payment action, but this button can be disabled through
        // enabled.
        OutlinedButton(
            onClick = onCreatePayment,
            enabled = enabled,
            modifier = Modifier.testTag("accounting-empty-create"),
        ) { Text(text = stringResource(R.string.accounting_add_payment), maxLines = 1) }
    }
}

private data class AccountingListScrollState(
    val index: Int,
    val offset: Int,
)
