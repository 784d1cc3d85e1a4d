/*
 * Holds editable client fields and can produce a copy cleaned through DomainText.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.DomainText
import java.time.Instant

data class ClientInput(
    val name: String,
    val phone: String? = null,
    val importantInfo: String? = null,
    val note: String? = null,
    val birthday: Instant? = null,
    val source: String? = null,
) {
    /**
     * Returns null when DomainText.required rejects the name; otherwise each text field goes
     * through DomainText and birthday is copied unchanged.
     */
    internal fun normalizedOrNull(): ClientInput? {
        val normalizedName = DomainText.required(name) ?: return null
        return ClientInput(
            name = normalizedName,
            phone = DomainText.optional(phone),
            importantInfo = DomainText.optional(importantInfo),
            note = DomainText.optional(note),
            birthday = birthday,
            source = DomainText.optional(source),
        )
    }
}
