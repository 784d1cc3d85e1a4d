/*
 * Describes one service line entered for an appointment and validates it on construction. The
 * constructor throws IllegalArgumentException when the title is not already normalized or the
 * duration or price is out of range. createOrNull first normalizes the title and returns null for
 * any invalid input, so callers holding raw text should use the factory.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import java.util.UUID

data class AppointmentServiceLineDraft(
    val id: UUID,
    val serviceId: UUID? = null,
    val title: String,
    val durationMinutes: Int,
    val priceMinor: Long? = null,
) {
    init {
        require(DomainText.isNormalizedRequired(title)) { "title must be normalized and non-empty" }
        require(DomainValueLimits.isValidDurationMinutes(durationMinutes)) { "durationMinutes is outside the accepted range" }
        require(DomainValueLimits.isValidOptionalPositivePrice(priceMinor)) { "priceMinor is outside the accepted range" }
    }

    companion object {
        fun createOrNull(
            id: UUID,
            serviceId: UUID? = null,
            title: String,
            durationMinutes: Int,
            priceMinor: Long? = null,
        ): AppointmentServiceLineDraft? {
            val normalizedTitle = DomainText.required(title) ?: return null
            // Repeating the init checks here turns invalid values into null instead of an
            // exception.
            if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return null
            if (!DomainValueLimits.isValidOptionalPositivePrice(priceMinor)) return null
            return AppointmentServiceLineDraft(
                id = id,
                serviceId = serviceId,
                title = normalizedTitle,
                durationMinutes = durationMinutes,
                priceMinor = priceMinor,
            )
        }
    }
}
