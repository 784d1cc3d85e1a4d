/*
 * Localized strings for one ledger row; the context line and note may be absent.
 */
package app.velvitix.core.presentation.ledger

data class LedgerRowTexts(
    val contextTitle: String?,
    val title: String,
    val note: String?,
)
