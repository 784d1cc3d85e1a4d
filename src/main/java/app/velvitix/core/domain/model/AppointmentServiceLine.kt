/*
 * Models one service entry within an appointment: title, duration, optional price in minor units
 * and a sort position. The constructor throws on invalid data, while createOrNull runs the same
 * checks first and returns null instead, normalizing the title along the way.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import java.time.Instant
import java.util.UUID

data class AppointmentServiceLine(
    val id: UUID,
    val appointmentId: UUID,
    val serviceId: UUID? = null,
    val title: String,
    val durationMinutes: Int,
    val priceMinor: Long? = null,
    val sortIndex: Long,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
) {
    /**
     * Any rule broken here throws IllegalArgumentException, so callers holding unchecked input
     * should go through createOrNull.
     */
    init {
        require(DomainText.isNormalizedRequired(title)) { "title must be normalized and non-empty" }
        require(DomainValueLimits.isValidDurationMinutes(durationMinutes)) { "durationMinutes is outside the accepted range" }
        require(DomainValueLimits.isValidOptionalPositivePrice(priceMinor)) { "priceMinor is outside the accepted range" }
        require(sortIndex >= 0L) { "sortIndex must be non-negative" }
    }

    companion object {
        /**
         * Ties on sortIndex fall to createdAt, then to the id text. Two lines both at index 0 sort
         * by earlier creation, and lines with equal timestamps sort by the UUID's string order.
         */
        val ORDERING: Comparator<AppointmentServiceLine> = compareBy(
            { it.sortIndex },
            { it.createdAt },
            { it.id.toString() },
        )

        fun createOrNull(
            id: UUID,
            appointmentId: UUID,
            serviceId: UUID? = null,
            title: String,
            durationMinutes: Int,
            priceMinor: Long? = null,
            sortIndex: Long,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
        ): AppointmentServiceLine? {
            // A title that cannot be normalized yields null. A valid one replaces the raw input,
            // so the constructor's check on the normalized title passes.
            val normalizedTitle = DomainText.required(title) ?: return null
            if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return null
            if (!DomainValueLimits.isValidOptionalPositivePrice(priceMinor)) return null
            if (sortIndex < 0L) return null

            return AppointmentServiceLine(
                id = id,
                appointmentId = appointmentId,
                serviceId = serviceId,
                title = normalizedTitle,
                durationMinutes = durationMinutes,
                priceMinor = priceMinor,
                sortIndex = sortIndex,
                createdAt = createdAt,
                updatedAt = updatedAt,
            )
        }
    }
}
