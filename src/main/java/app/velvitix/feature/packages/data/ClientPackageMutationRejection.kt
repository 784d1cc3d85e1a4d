/*
 * Lists the reasons a client-package mutation ends in a rollback instead of a commit. Each reason
 * is a stateless singleton, so callers can match them exhaustively with when and compare them by
 * identity.
 */
package app.velvitix.feature.packages.data

sealed interface ClientPackageMutationRejection {
    data object ClientNotFound : ClientPackageMutationRejection
    data object ClientArchived : ClientPackageMutationRejection
    data object PackageNotFound : ClientPackageMutationRejection
    /**
     * Used when a ledger entry id meant for a new charge or reversal is already taken, or when a
     * replayed charge differs from the entry the request would generate.
     */
    data object LedgerEntryIdConflict : ClientPackageMutationRejection
    data object PackageIdConflict : ClientPackageMutationRejection
    data object InvalidPackageData : ClientPackageMutationRejection
    data object InvalidValidityRange : ClientPackageMutationRejection
    data object UsageOutsideValidity : ClientPackageMutationRejection
    data object InvalidPriorUsedUnits : ClientPackageMutationRejection
    data object PackageHasUsages : ClientPackageMutationRejection
    data object PackageAlreadyCancelled : ClientPackageMutationRejection
    data object MultiplePackageCharges : ClientPackageMutationRejection
    data object PackageChargeMissing : ClientPackageMutationRejection
    data object InconsistentPackageHistory : ClientPackageMutationRejection
    data object InconsistentLedgerHistory : ClientPackageMutationRejection
    data object ArithmeticOverflow : ClientPackageMutationRejection
}
