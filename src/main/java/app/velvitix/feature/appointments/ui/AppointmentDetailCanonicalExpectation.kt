/*
 * Describes, for each kind of committed appointment change, what a later-loaded
 * AppointmentDetailProjection must show before that change counts as reflected. Each variant keeps
 * the appointment as committed, plus any related ids, and uses its updatedAt as the commit time.
 * Every matches check requires the same appointment id, the variant's status and an updatedAt not
 * earlier than that time, then adds its own checks on package usage and payment. A false result
 * means the observed projection does not yet show, or contradicts, the committed state.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.feature.appointments.domain.AppointmentDetailProjection
import java.time.Instant
import java.util.UUID

/**
 * Non-regressive committed appointment state that the observed projection must not forget.
 */
internal sealed interface AppointmentDetailCanonicalExpectation {
    /**
     * Every variant takes this from appointment.updatedAt; matches uses isBefore, so a projection
     * with an equal timestamp still passes.
     */
    val committedAt: Instant

    fun matches(content: AppointmentDetailProjection): Boolean

    data class Confirmed(
        val appointment: Appointment,
    ) : AppointmentDetailCanonicalExpectation {
        override val committedAt: Instant = appointment.updatedAt

        /**
         * Only id, status and timestamp are compared, so price, planned package, usage and payment
         * may differ freely.
         */
        override fun matches(content: AppointmentDetailProjection): Boolean =
            content.appointment.id == appointment.id &&
                content.appointment.status == AppointmentStatus.CONFIRMED &&
                !content.appointment.updatedAt.isBefore(committedAt)
    }

    data class Completed(
        val appointment: Appointment,
        val linkedUsageId: UUID?,
        val linkedPackageId: UUID?,
        val activeChargeId: UUID?,
        val requiredLedgerEntryIds: Set<UUID>,
    ) : AppointmentDetailCanonicalExpectation {
        override val committedAt: Instant = appointment.updatedAt

        /**
         * With null linkedUsageId and linkedPackageId, the safe calls yield null, so these checks
         * pass when no usage is linked or the linked usage has null ids. containsAll allows extra
         * ledger entries, and an empty required set always passes.
         */
        override fun matches(content: AppointmentDetailProjection): Boolean =
            content.appointment.id == appointment.id &&
                content.appointment.status == AppointmentStatus.COMPLETED &&
                content.appointment.priceMinor == appointment.priceMinor &&
                content.appointment.plannedPackageId == appointment.plannedPackageId &&
                !content.appointment.updatedAt.isBefore(committedAt) &&
                content.linkedUsage?.id == linkedUsageId &&
                content.linkedUsage?.packageId == linkedPackageId &&
                content.payment.activeAppointmentChargeId == activeChargeId &&
                content.payment.ledgerEntryIds.containsAll(requiredLedgerEntryIds)
    }

    data class PackagePlan(
        val appointment: Appointment,
    ) : AppointmentDetailCanonicalExpectation {
        override val committedAt: Instant = appointment.updatedAt

        /**
         * Status is compared with the committed appointment's own status rather than a fixed
         * value, and no package usage may be linked.
         */
        override fun matches(content: AppointmentDetailProjection): Boolean =
            content.appointment.id == appointment.id &&
                content.appointment.status == appointment.status &&
                content.appointment.plannedPackageId == appointment.plannedPackageId &&
                !content.appointment.updatedAt.isBefore(committedAt) &&
                content.linkedUsage == null
    }

    data class Cancelled(
        val appointment: Appointment,
        val linkedUsageId: UUID?,
        val linkedPackageId: UUID?,
    ) : AppointmentDetailCanonicalExpectation {
        override val committedAt: Instant = appointment.updatedAt

        /**
         * Usage checks behave as in Completed, but payment fields are not compared here.
         */
        override fun matches(content: AppointmentDetailProjection): Boolean =
            content.appointment.id == appointment.id &&
                content.appointment.status == AppointmentStatus.CANCELLED &&
                content.appointment.plannedPackageId == appointment.plannedPackageId &&
                !content.appointment.updatedAt.isBefore(committedAt) &&
                content.linkedUsage?.id == linkedUsageId &&
                content.linkedUsage?.packageId == linkedPackageId
    }

    data class Reopened(
        val appointment: Appointment,
        val requiredLedgerEntryIds: Set<UUID>,
    ) : AppointmentDetailCanonicalExpectation {
        override val committedAt: Instant = appointment.updatedAt

        /**
         * A reopened appointment must read as CONFIRMED with no linked usage and no active charge,
         * yet the required ledger entries must still be present.
         */
        override fun matches(content: AppointmentDetailProjection): Boolean =
            content.appointment.id == appointment.id &&
                content.appointment.status == AppointmentStatus.CONFIRMED &&
                content.appointment.plannedPackageId == appointment.plannedPackageId &&
                !content.appointment.updatedAt.isBefore(committedAt) &&
                content.linkedUsage == null &&
                content.payment.activeAppointmentChargeId == null &&
                content.payment.ledgerEntryIds.containsAll(requiredLedgerEntryIds)
    }
}
