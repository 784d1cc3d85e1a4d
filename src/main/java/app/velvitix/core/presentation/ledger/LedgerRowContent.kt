/*
 * Builds the display text and icon for one client ledger row. ledgerRowTexts resolves three format
 * templates from string resources during composition. It bundles them into LedgerRowTemplates and
 * hands the formatting rules to LedgerRowText.of. ledgerRowIconRes picks a drawable for each entry
 * kind.
 */
package app.velvitix.core.presentation.ledger

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.velvitix.R
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.model.ClientLedgerEntryKind

/** Localizes one ledger row. */
@Composable
fun ledgerRowTexts(
    item: ClientLedgerDisplayItem,
    packageTitle: String?,
    appointmentDateText: String?,
): LedgerRowTexts = LedgerRowText.of(
    item = item,
    packageTitle = packageTitle,
    appointmentDateText = appointmentDateText,
    templates = LedgerRowTemplates(
        packageContext = stringResource(R.string.accounting_package_context),
        appointmentContext = stringResource(R.string.accounting_appointment_context_date),
        titleWithContext = stringResource(R.string.accounting_operation_title_with_context),
    ),
)

/** Icon resource for each ledger entry kind. */
val ClientLedgerEntryKind.ledgerRowIconRes: Int
    /**
     * The when has no else branch, so adding a kind to ClientLedgerEntryKind stops compilation
     * until it gets an icon here.
     */
    @DrawableRes get() = when (this) {
        ClientLedgerEntryKind.PAYMENT -> R.drawable.ic_payment
        ClientLedgerEntryKind.APPOINTMENT_CHARGE -> R.drawable.ic_calendar_badge_minus
        ClientLedgerEntryKind.PACKAGE_CHARGE -> R.drawable.ic_ticket
        ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> R.drawable.ic_add
        ClientLedgerEntryKind.APPOINTMENT_REOPENED -> R.drawable.ic_back
        // The four adjustment and reversal kinds share one edit icon, so the icon does not tell
        // them apart.
        ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
        ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
        ClientLedgerEntryKind.CHARGE_REVERSAL,
        ClientLedgerEntryKind.PAYMENT_REVERSAL,
            -> R.drawable.ic_edit
        ClientLedgerEntryKind.MIGRATION_NOTE -> R.drawable.ic_note
    }
