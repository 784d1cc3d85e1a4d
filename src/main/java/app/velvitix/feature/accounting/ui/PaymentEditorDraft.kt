/*
 * Holds the payment form's editable fields: the raw amount text, the occurrence instant, a note
 * and an optional selected context.
 */
package app.velvitix.feature.accounting.ui

import app.velvitix.feature.accounting.domain.PaymentContextOptionId
import java.time.Instant

data class PaymentEditorDraft(
    val amountText: String = "",
    val occurredAt: Instant,
    val note: String = "",
    val selectedContextId: PaymentContextOptionId? = null,
)
