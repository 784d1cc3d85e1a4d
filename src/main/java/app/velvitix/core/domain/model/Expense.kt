/*
 * Models a recorded spending entry as an amount in minor units and validates it in two ways. The
 * init block throws IllegalArgumentException on bad input. createOrNull first normalizes title and
 * note through DomainText, then returns null instead of throwing for the title, amount, currency
 * and self-replacement checks it repeats. A non-null voidedAt marks an entry as voided, and the
 * object is kept rather than removed.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import java.time.Instant
import java.util.UUID

data class Expense(
    val id: UUID,
    val title: String,
    val amountMinor: Long,
    val currencyCode: String = "RUB",
    val occurredAt: Instant,
    val note: String? = null,
    val replacesExpenseId: UUID? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val voidedAt: Instant? = null,
) {
    init {
        require(DomainText.isNormalizedRequired(title)) { "title must be normalized and non-empty" }
        // The range is inclusive and counted in minor units, so an amount of 0 fails while 1 and
        // 10_000_000_000 both pass.
        require(amountMinor in 1L..10_000_000_000L) {
            "amountMinor is outside the accepted range"
        }
        require(currencyCode == "RUB") { "currencyCode must be RUB" }
        require(DomainText.isNormalizedOptional(note)) { "note must be normalized" }
        // An expense may point at the expense it supersedes but never at its own id; a null
        // replacesExpenseId always passes because id is non-null.
        require(replacesExpenseId != id) { "expense cannot replace itself" }
    }

    val isVoided: Boolean get() = voidedAt != null

    companion object {
        fun createOrNull(
            id: UUID,
            title: String,
            amountMinor: Long,
            currencyCode: String = "RUB",
            occurredAt: Instant,
            note: String? = null,
            replacesExpenseId: UUID? = null,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            voidedAt: Instant? = null,
        ): Expense? {
            // The title is normalized before it is checked, so text the constructor would reject
            // can succeed here whenever DomainText.required gives a non-null result.
            val normalizedTitle = DomainText.required(title) ?: return null
            if (
                amountMinor !in
                1L..10_000_000_000L
            ) {
                return null
            }
            if (currencyCode != "RUB") return null
            if (replacesExpenseId == id) return null
            return Expense(
                id = id,
                title = normalizedTitle,
                amountMinor = amountMinor,
                currencyCode = currencyCode,
                occurredAt = occurredAt,
                note = DomainText.optional(note),
                replacesExpenseId = replacesExpenseId,
                createdAt = createdAt,
                updatedAt = updatedAt,
                voidedAt = voidedAt,
            )
        }
    }
}
