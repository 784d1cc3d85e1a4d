/*
 * Models, as a closed set of immutable data classes, one change pending on the appointment detail
 * screen. Each variant carries the target appointment id and an expected updated-at instant, plus
 * the values that its own action needs.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.model.AppointmentStatus
import java.time.Instant
import java.util.UUID

/**
 * Being sealed, a `when` over this type can list all five variants with no else branch.
 */
sealed interface AppointmentDetailPendingMutation {
    val appointmentId: UUID
    val expectedUpdatedAt: Instant

    data class SavePackagePlan(
        override val appointmentId: UUID,
        override val expectedUpdatedAt: Instant,
        val expectedStatus: AppointmentStatus,
        val expectedUsageId: UUID?,
        val expectedUsagePackageId: UUID?,
        val packageId: UUID?
    ) : AppointmentDetailPendingMutation

    data class Cancel(
        override val appointmentId: UUID,
        override val expectedUpdatedAt: Instant,
        val expectedStatus: AppointmentStatus,
        val kind: AppointmentCancellationOption,
        val packageId: UUID?,
        val usageId: UUID?
    ) : AppointmentDetailPendingMutation

    /**
     * Carries only the two shared fields.
     */
    data class ConfirmRequested(
        override val appointmentId: UUID,
        override val expectedUpdatedAt: Instant
    ) : AppointmentDetailPendingMutation

    /**
     * The price, balance and ids are all nullable, so one class fits every completion option;
     * nothing here ties them to a given option.
     */
    data class Complete(
        override val appointmentId: UUID,
        override val expectedUpdatedAt: Instant,
        val option: AppointmentCompletionOption,
        val closingPriceMinor: Long?,
        val expectedSourceLocalBalanceMinor: Long?,
        val packageId: UUID?,
        val usageId: UUID?,
        val chargeEntryId: UUID?,
        val paymentEntryId: UUID?
    ) : AppointmentDetailPendingMutation

    /**
     * Unlike the other variants, both new entry ids are non-null, so a Reopen can't be built
     * without them.
     */
    data class Reopen(
        override val appointmentId: UUID,
        override val expectedUpdatedAt: Instant,
        val expectedStatus: AppointmentStatus,
        val expectedPackageId: UUID?,
        val expectedUsageId: UUID?,
        val expectedActiveChargeId: UUID?,
        val chargeReversalEntryId: UUID,
        val reopenedEntryId: UUID
    ) : AppointmentDetailPendingMutation
}
