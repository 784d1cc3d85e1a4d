/*
 * Models a service with a title, a default duration and an optional defaultPriceMinor, validated
 * on construction. The constructor throws IllegalArgumentException on invalid values, while
 * createOrNull checks first and returns null instead.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import java.time.Instant
import java.util.UUID

data class Service(
    val id: UUID,
    val title: String,
    val defaultDurationMinutes: Int,
    val defaultPriceMinor: Long? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val archivedAt: Instant? = null,
) {
    /**
     * Archived state is derived only from archivedAt, so there is no separate flag to keep in
     * sync.
     */
    val isArchived: Boolean
        get() = archivedAt != null

    /**
     * Runs on every construction, copy() included, so an invalid copy throws rather than producing
     * an invalid instance.
     */
    init {
        require(DomainText.isNormalizedRequired(title)) { "title must be normalized and non-empty" }
        require(DomainValueLimits.isValidDurationMinutes(defaultDurationMinutes)) {
            "defaultDurationMinutes is outside the accepted range"
        }
        require(DomainValueLimits.isValidOptionalPositivePrice(defaultPriceMinor)) {
            "defaultPriceMinor is outside the accepted range"
        }
    }

    companion object {
        fun createOrNull(
            id: UUID,
            title: String,
            defaultDurationMinutes: Int,
            defaultPriceMinor: Long? = null,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            archivedAt: Instant? = null,
        ): Service? {
            // The title passed on is the value returned by DomainText.required, not the raw
            // argument, and a null result rejects the input.
            val requiredTitle = DomainText.required(title) ?: return null
            if (!DomainValueLimits.isValidDurationMinutes(defaultDurationMinutes)) return null
            if (!DomainValueLimits.isValidOptionalPositivePrice(defaultPriceMinor)) return null
            return Service(
                id = id,
                title = requiredTitle,
                defaultDurationMinutes = defaultDurationMinutes,
                defaultPriceMinor = defaultPriceMinor,
                createdAt = createdAt,
                updatedAt = updatedAt,
                archivedAt = archivedAt,
            )
        }
    }
}
