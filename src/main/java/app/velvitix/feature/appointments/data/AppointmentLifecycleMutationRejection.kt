/*
 * Defines every reason an appointment lifecycle change can be refused. The mutations return one of
 * these inside a rolled-back transaction decision. Each variant is a singleton except
 * PackageInvalid, which carries the package rule failure.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.feature.appointments.domain.AppointmentCompletionPackageFailure

sealed interface AppointmentLifecycleMutationRejection {
    data object AppointmentNotFound : AppointmentLifecycleMutationRejection

    /**
     * Wraps a package rule failure, such as a missing package, a different client or too few
     * units, so one rejection type covers package and appointment checks.
     */
    data class PackageInvalid(
        val reason: AppointmentCompletionPackageFailure,
    ) : AppointmentLifecycleMutationRejection

    data object ClientNotFound : AppointmentLifecycleMutationRejection

    data object InconsistentLedgerHistory : AppointmentLifecycleMutationRejection

    data object InvalidCommand : AppointmentLifecycleMutationRejection

    data object AppointmentChanged : AppointmentLifecycleMutationRejection

    data object PackageUsageChanged : AppointmentLifecycleMutationRejection

    data object LedgerChanged : AppointmentLifecycleMutationRejection

    data object PackageResolutionRequired : AppointmentLifecycleMutationRejection

    data object AppointmentNotOpen : AppointmentLifecycleMutationRejection

    data object CancellationOutcomeConflict : AppointmentLifecycleMutationRejection

    data object AppointmentDeleted : AppointmentLifecycleMutationRejection

    data object AppointmentNotClosed : AppointmentLifecycleMutationRejection

    data object ReopenOutcomeConflict : AppointmentLifecycleMutationRejection

    /**
     * Used when a checked sum of units or ledger amounts, or a ledger rule, overflows.
     */
    data object ArithmeticOverflow : AppointmentLifecycleMutationRejection

    data object PackageUsageIdConflict : AppointmentLifecycleMutationRejection

    data object LedgerEntryIdConflict : AppointmentLifecycleMutationRejection
}
