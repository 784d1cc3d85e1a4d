package app.velvitix.core.presentation.ledger

/** UI copy templates. */
data class LedgerRowTemplates(
    val packageContext: String,
    val appointmentContext: String,
    val titleWithContext: String,
)
