/*
 * Says whether a ledger entry can have its amount corrected or be reversed, alongside a nullable
 * target state and corrected amount.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.ledger.ClientLedgerTargetState

data class LedgerEntryActions(
    val targetState: ClientLedgerTargetState?,
    val correctedAmountMinor: Long?,
    val canCorrectAmount: Boolean,
    val canReverse: Boolean,
)
