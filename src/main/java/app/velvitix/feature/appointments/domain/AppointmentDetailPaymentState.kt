package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.ledger.AppointmentPaymentSummary
import java.util.UUID

/**
 * Minor units mean 1250 is 12.50 in a two-decimal currency.
 */
data class AppointmentDetailPaymentState(
    /** Payment summary of the appointment, or null if not known. */
    val summary: AppointmentPaymentSummary?,

    /** Local balance on the source device, in minor units. */
    val sourceLocalBalanceMinor: Long,

    /** Active appointment charge, if any. */
    val activeAppointmentChargeId: UUID?,

    /** Ids of the ledger entries belonging to this appointment. */
    val ledgerEntryIds: Set<UUID>,

    /** Whether the appointment is fully paid. */
    val isFullyPaid: Boolean
)
