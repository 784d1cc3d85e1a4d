/*
 * Defines an immutable appointment record. Its constructor rejects out-of-range durations and
 * prices, text that is not normalized, and start times whose end would overflow Instant, by
 * throwing IllegalArgumentException. The companion createOrNull runs the same range checks first
 * and returns null instead of throwing, and it normalizes serviceName and note before building.
 * End time and interval are computed on each read from startsAt and durationMinutes. Soft deletion
 * through deletedAt overrides the status when deciding whether the slot blocks scheduling.
 */
package app.velvitix.core.domain.model

import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.domain.time.InstantInterval
import java.time.Instant
import java.util.UUID

/**
 * Time-bound booking for a client.
 *
 * `plannedPackageId` is an optional link to a planned session from a
 * prepaid package.
 */
public data class Appointment(
    public val id: UUID,
    public val clientId: UUID,
    public val startsAt: Instant,
    public val durationMinutes: Int = DomainValueLimits.DEFAULT_APPOINTMENT_DURATION_MINUTES,
    public val serviceName: String? = null,
    public val priceMinor: Long? = null,
    public val note: String? = null,
    public val plannedPackageId: UUID? = null,
    public val seriesId: UUID? = null,
    public val status: AppointmentStatus = AppointmentStatus.CONFIRMED,
    public val createdAt: Instant,
    public val updatedAt: Instant = createdAt,
    public val deletedAt: Instant? = null,
) {
    /**
     * Computed on every access. The init block has already required this same call to be non-null,
     * and copy() reruns init, so requireNotNull cannot fail on a constructed instance.
     */
    public val endsAt: Instant
        get() = requireNotNull(DomainTime.appointmentEndsAtOrNull(startsAt, durationMinutes))

    /**
     * Uses a different helper from endsAt, and init does not check that helper, so this getter
     * throws IllegalArgumentException if it returns null.
     */
    public val interval: InstantInterval
        get() = requireNotNull(DomainTime.appointmentIntervalOrNull(startsAt, durationMinutes))

    public val isDeleted: Boolean get() = deletedAt != null
    /**
     * A soft-deleted appointment never blocks scheduling, whatever its status; otherwise the
     * status alone decides.
     */
    public val blocksScheduling: Boolean get() = !isDeleted && status.blocksScheduling

    init {
        require(DomainValueLimits.isValidDurationMinutes(durationMinutes)) { "durationMinutes is outside the accepted range" }
        require(DomainValueLimits.isValidAppointmentPrice(priceMinor)) { "priceMinor is outside the accepted range" }
        require(DomainText.isNormalizedOptional(serviceName)) { "serviceName must be normalized" }
        require(DomainText.isNormalizedOptional(note)) { "note must be normalized" }
        // Runs last, so an out-of-range duration fails with its own message before the end time is
        // computed.
        require(DomainTime.appointmentEndsAtOrNull(startsAt, durationMinutes) != null) {
            "appointment end overflows the supported Instant range"
        }
    }

    public companion object {
        /**
         * Returns null instead of throwing when a value is out of range;
         * text fields are normalized before construction.
         */
        public fun createOrNull(
            id: UUID,
            clientId: UUID,
            startsAt: Instant,
            durationMinutes: Int = DomainValueLimits.DEFAULT_APPOINTMENT_DURATION_MINUTES,
            serviceName: String? = null,
            priceMinor: Long? = null,
            note: String? = null,
            plannedPackageId: UUID? = null,
            seriesId: UUID? = null,
            status: AppointmentStatus = AppointmentStatus.CONFIRMED,
            createdAt: Instant,
            updatedAt: Instant = createdAt,
            deletedAt: Instant? = null,
        ): Appointment? {
            // Repeats the init range checks in the same order so that bad input yields null rather
            // than an exception. Text fields are not checked here; they are normalized in the
            // constructor call below.
            if (!DomainValueLimits.isValidDurationMinutes(durationMinutes)) return null
            if (!DomainValueLimits.isValidAppointmentPrice(priceMinor)) return null
            if (DomainTime.appointmentEndsAtOrNull(startsAt, durationMinutes) == null) return null
            return Appointment(
                id = id,
                clientId = clientId,
                startsAt = startsAt,
                durationMinutes = durationMinutes,
                serviceName = DomainText.optional(serviceName),
                priceMinor = priceMinor,
                note = DomainText.optional(note),
                plannedPackageId = plannedPackageId,
                seriesId = seriesId,
                status = status,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        }
    }
}
