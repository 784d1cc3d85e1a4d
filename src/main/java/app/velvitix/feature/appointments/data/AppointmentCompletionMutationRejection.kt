/*
 * Lists every reason a completion transaction can roll back instead of committing. The completion
 * code wraps one of these in a Rollback decision at the first failed check. Most cases carry no
 * data. PackageInvalid passes on the package rule failure unchanged. SourceLocalBalanceChanged
 * reports the balance actually found in the ledger.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.feature.appointments.domain.AppointmentCompletionPackageFailure

sealed interface AppointmentCompletionMutationRejection {
    data object AppointmentChanged : AppointmentCompletionMutationRejection
    data object AppointmentNotFound : AppointmentCompletionMutationRejection
    data object AppointmentDeleted : AppointmentCompletionMutationRejection
    data object AppointmentNotConfirmed : AppointmentCompletionMutationRejection
    data object CompletionOutcomeConflict : AppointmentCompletionMutationRejection
    data object ClientNotFound : AppointmentCompletionMutationRejection
    /**
     * Holds the failure returned by the package write-off rules, so the caller sees which package
     * check failed rather than a generic rejection.
     */
    data class PackageInvalid(
        val reason: AppointmentCompletionPackageFailure,
    ) : AppointmentCompletionMutationRejection
    data object ExistingUsageConflict : AppointmentCompletionMutationRejection
    data object InvalidClosingPrice : AppointmentCompletionMutationRejection
    data object ImmediatePaymentOutOfRange : AppointmentCompletionMutationRejection
    /**
     * actualMinor is the source-local balance read inside the transaction. It differs from the
     * balance the command expected, so a caller can retry with this value.
     */
    data class SourceLocalBalanceChanged(
        val actualMinor: Long,
    ) : AppointmentCompletionMutationRejection
    data object InconsistentLedgerHistory : AppointmentCompletionMutationRejection
    data object LedgerEntryIdConflict : AppointmentCompletionMutationRejection
    data object PackageUsageIdConflict : AppointmentCompletionMutationRejection
    data object AppointmentNotStarted : AppointmentCompletionMutationRejection
    data object InvalidCommand : AppointmentCompletionMutationRejection
    data object ArithmeticOverflow : AppointmentCompletionMutationRejection
}
