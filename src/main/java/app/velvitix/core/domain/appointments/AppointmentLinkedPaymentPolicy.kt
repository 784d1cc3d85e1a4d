package app.velvitix.core.domain.appointments

import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import java.util.UUID

object AppointmentLinkedPaymentPolicy {
    /**
     * Returns null when not eligible, 0 for an open booking with nothing owed, and otherwise the
     * positive amount owed in minor units.
     */
    fun eligibleOutstandingAmountMinor(
        appointment: Appointment,
        clientId: UUID,
        hasPackageUsage: Boolean,
        sourceLocalBalanceMinor: Long,
        hasActiveAppointmentCharge: Boolean,
    ): Long? {
        // Only the client's own non-deleted appointment qualifies, and only without a planned
        // package or recorded package usage.
        val eligible = appointment.clientId == clientId &&
            !appointment.isDeleted &&
            appointment.plannedPackageId == null &&
            !hasPackageUsage
        if (!eligible) return null
        return when (appointment.status) {
            // Not yet completed: nothing is owed as long as no charge exists and the balance is not negative.
            AppointmentStatus.REQUESTED,
            AppointmentStatus.CONFIRMED,
            -> {
                if (hasActiveAppointmentCharge || sourceLocalBalanceMinor < 0) {
                    null
                } else {
                    0L
                }
            }

            // Completed: the outstanding amount is the negated negative balance of an active charge.
            AppointmentStatus.COMPLETED -> {
                if (!hasActiveAppointmentCharge || sourceLocalBalanceMinor >= 0) {
                    null
                } else {
                    // A balance of -2500 gives 2500. Long.MIN_VALUE cannot be negated and yields
                    // null.
                    CheckedArithmetic.negateOrNull(sourceLocalBalanceMinor)
                }
            }

            AppointmentStatus.CANCELLED -> null
        }
    }
}
