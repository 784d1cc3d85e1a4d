/*
 * Declares the internal contract for client-package writes: two id factories and four suspending
 * mutations. Each mutation returns a transaction result that is either a commit or a
 * ClientPackageMutationRejection.
 */
package app.velvitix.feature.packages.data

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.packages.domain.CancelClientPackageSaleCommand
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import app.velvitix.feature.packages.domain.SetClientPackagePriorUsedUnitsCommand
import app.velvitix.feature.packages.domain.UpdateClientPackageValidityCommand

import java.util.UUID

internal interface ClientPackageMutator {
    /**
     * In ClientPackageMutations both ids come from one generator; commands carry them, so a resent
     * command keeps its ids and is answered as already committed.
     */
    fun newPackageId(): UUID

    fun newLedgerEntryId(): UUID

    /**
     * Each mutation runs as one write transaction, and rule violations come back as rejection
     * values inside the result.
     */
    suspend fun create(
        command: CreateClientPackageCommand,
    ): VelvitixTransactionResult<
        ClientPackageMutationCommit,
        ClientPackageMutationRejection,
    >

    suspend fun updateValidity(
        command: UpdateClientPackageValidityCommand,
    ): VelvitixTransactionResult<
        ClientPackageMutationCommit,
        ClientPackageMutationRejection,
    >

    suspend fun setPriorUsedUnits(
        command: SetClientPackagePriorUsedUnitsCommand,
    ): VelvitixTransactionResult<
        ClientPackageMutationCommit,
        ClientPackageMutationRejection,
    >

    suspend fun cancelSale(
        command: CancelClientPackageSaleCommand,
    ): VelvitixTransactionResult<
        ClientPackageMutationCommit,
        ClientPackageMutationRejection,
    >
}
