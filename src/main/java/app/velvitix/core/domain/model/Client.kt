/*
 * Defines the client record and its two ways of being built. The primary constructor stores values
 * exactly as given, and its init block throws IllegalArgumentException when any text field fails
 * the DomainText normalization checks. createOrNull passes each text field through DomainText
 * first and returns null instead of throwing when the name is rejected.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import java.time.Instant
import java.util.UUID

data class Client(
    val id: UUID,
    val name: String,
    val phone: String? = null,
    val importantInfo: String? = null,
    val note: String? = null,
    val birthday: Instant? = null,
    val source: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val archivedAt: Instant? = null
) {
    /**
     * Archiving is marked only by archivedAt being set; no separate flag is stored.
     */
    val isArchived: Boolean get() = archivedAt != null

    companion object {
        /**
         * When updatedAt is omitted, it defaults to createdAt.
         */
        fun createOrNull(
            id: UUID,
            name: String,
            phone: String? = null,
            importantInfo: String? = null,
            note: String? = null,
            birthday: Instant? = null,
            source: String? = null,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            archivedAt: Instant? = null
        ): Client? {
            // Only the name can make this return null; the optional fields are passed on in
            // whatever form DomainText.optional returns.
            val normalizedName = DomainText.required(name) ?: return null
            return Client(
                id = id,
                name = normalizedName,
                phone = DomainText.optional(phone),
                importantInfo = DomainText.optional(importantInfo),
                note = DomainText.optional(note),
                birthday = birthday,
                source = DomainText.optional(source),
                createdAt = createdAt,
                updatedAt = updatedAt,
                archivedAt = archivedAt
            )
        }
    }

    /**
     * These checks run on every construction, including copy(), so direct callers must pass text
     * that is already normalized.
     */
    init {
        require(DomainText.isNormalizedRequired(name)) { "name must be normalized and non-empty" }
        require(DomainText.isNormalizedOptional(phone)) { "phone must be normalized" }
        require(DomainText.isNormalizedOptional(importantInfo)) { "importantInfo must be normalized" }
        require(DomainText.isNormalizedOptional(note)) { "note must be normalized" }
        require(DomainText.isNormalizedOptional(source)) { "source must be normalized" }
    }
}
