/*
 * Models the four ways an appointment can be closed: free, charged for later payment, charged and
 * paid at once, or written off against a package.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

sealed interface AppointmentCompletionIntent {
    data object NoCharge : AppointmentCompletionIntent

    data class PayLater(
        val closingPriceMinor: Long,
        val expectedSourceLocalBalanceMinor: Long,
        val chargeEntryId: UUID,
    ) : AppointmentCompletionIntent

    /**
     * Holds the same fields as PayLater plus a payment entry id; it is the only intent whose
     * replay metadata carries a non-null paymentEntryId.
     */
    data class PaidNow(
        val closingPriceMinor: Long,
        val expectedSourceLocalBalanceMinor: Long,
        val chargeEntryId: UUID,
        val paymentEntryId: UUID,
    ) : AppointmentCompletionIntent

    data class WriteOffPackage(
        val packageId: UUID,
        val usageId: UUID,
    ) : AppointmentCompletionIntent
}
