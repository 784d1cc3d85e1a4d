package app.velvitix.feature.packages.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleResult
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.packages.ClientPackageWriteRuleResult
import app.velvitix.core.domain.packages.ClientPackageWriteRules
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.feature.packages.domain.CancelClientPackageSaleCommand
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import app.velvitix.feature.packages.domain.SetClientPackagePriorUsedUnitsCommand
import app.velvitix.feature.packages.domain.UpdateClientPackageValidityCommand

import java.util.UUID

/**
 * Each mutation runs in a single write transaction. Repeating a create or cancel with the same ids
 * returns the stored result instead of writing twice.
 */
public class ClientPackageMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateId: () -> UUID,
) : ClientPackageMutator {
    /**
     * Package ids and ledger entry ids come from the same generator.
     */
    override fun newPackageId(): UUID = generateId()

    override fun newLedgerEntryId(): UUID = generateId()

    override suspend fun create(command: CreateClientPackageCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { it.createPackage(command) }

    override suspend fun updateValidity(command: UpdateClientPackageValidityCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { it.saveValidity(command) }

    override suspend fun setPriorUsedUnits(command: SetClientPackagePriorUsedUnitsCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { it.savePriorUsedUnits(command) }

    override suspend fun cancelSale(command: CancelClientPackageSaleCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { it.cancelPackageSale(command) }

    private suspend fun VelvitixWriteScope.createPackage(
        command: CreateClientPackageCommand,
    ): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> {
        val input = command.input.normalizedOrNull(zoneId)
            ?: return rejected(ClientPackageMutationRejection.InvalidPackageData)
        // A priced package must carry a charge entry id and an unpriced one must not; any other
        // pairing is invalid data.
        if ((input.referencePriceMinor == null) != (command.chargeEntryId == null)) {
            return rejected(ClientPackageMutationRejection.InvalidPackageData)
        }

        // The replay check comes before the client lookup, so a retried create still returns
        // ALREADY_COMMITTED after the client has been archived.
        findClientPackage(command.packageId)?.let { existing ->
            return createReplayDecision(command, input, existing)
        }

        val client = findClient(input.clientId)
            ?: return rejected(ClientPackageMutationRejection.ClientNotFound)
        if (client.isArchived) return rejected(ClientPackageMutationRejection.ClientArchived)

        val clientPackage = input.toClientPackageOrNull(command.packageId, zoneId, now)
            ?: return rejected(ClientPackageMutationRejection.InvalidPackageData)

        // An entry id that is already taken is a conflict before the charge is even built.
        val chargeEntry = command.chargeEntryId?.let { entryId ->
            if (findClientLedgerEntry(entryId) != null) {
                return rejected(ClientPackageMutationRejection.LedgerEntryIdConflict)
            }
            ClientLedgerWriteRules.packageChargeEntryOrNull(
                entryId = entryId,
                clientPackage = clientPackage,
                createdAt = now,
                zoneId = zoneId,
            ) ?: return rejected(ClientPackageMutationRejection.InvalidPackageData)
        }
        // All checks finish before any insert, so a rejection leaves neither the package nor the
        // charge written.
        chargeEntry?.let { ledgerAppendRejection(it)?.let { error -> return rejected(error) } }

        val committedPackage = insertClientPackage(clientPackage)
        val committedEntry = chargeEntry?.let { insertClientLedgerEntry(it) }
        return committed(committedPackage, committedEntry, ClientPackageMutationOutcome.CREATED)
    }

    // A package with this id already exists: accept only a repeat of the same create request.
    private suspend fun VelvitixWriteScope.createReplayDecision(
        command: CreateClientPackageCommand,
        normalizedInput: ClientPackageInput,
        existing: ClientPackage,
    ): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> {
        if (!existing.matchesCreate(normalizedInput)) {
            return rejected(ClientPackageMutationRejection.PackageIdConflict)
        }
        val entryId = command.chargeEntryId
            ?: return committed(existing, null, ClientPackageMutationOutcome.ALREADY_COMMITTED)

        // The expected charge is rebuilt with the stored createdAt rather than now, so a retry at
        // a later time still matches the stored entry.
        val expectedEntry = ClientLedgerWriteRules.packageChargeEntryOrNull(
            entryId = entryId,
            clientPackage = existing,
            createdAt = existing.createdAt,
            zoneId = zoneId,
        ) ?: return rejected(ClientPackageMutationRejection.PackageIdConflict)
        // The package exists but has no entry under this id, so this request did not create it.
        val existingEntry = findClientLedgerEntry(entryId)
            ?: return rejected(ClientPackageMutationRejection.PackageIdConflict)
        if (!existingEntry.matchesGeneratedEntry(expectedEntry)) {
            return rejected(ClientPackageMutationRejection.LedgerEntryIdConflict)
        }
        return committed(existing, existingEntry, ClientPackageMutationOutcome.ALREADY_COMMITTED)
    }

    private suspend fun VelvitixWriteScope.saveValidity(
        command: UpdateClientPackageValidityCommand,
    ): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> {
        val current = findClientPackage(command.packageId)
            ?: return rejected(ClientPackageMutationRejection.PackageNotFound)
        // A null bound stays null. A non-null bound that cannot be brought to a canonical package
        // day rejects the whole change.
        val startsAt = command.startsAt?.let {
            DomainTime.canonicalPackageDayOrNull(it, zoneId)
                ?: return rejected(ClientPackageMutationRejection.InvalidValidityRange)
        }
        val expiresAt = command.expiresAt?.let {
            DomainTime.canonicalPackageDayOrNull(it, zoneId)
                ?: return rejected(ClientPackageMutationRejection.InvalidValidityRange)
        }
        // The comparison uses the canonical days, so resending the same validity is a no-op and
        // skips the usage lookup.
        if (current.startsAt == startsAt && current.expiresAt == expiresAt) {
            return committed(current, null, ClientPackageMutationOutcome.ALREADY_COMMITTED)
        }

        // Validity is checked against the full usage history, while prior used units only consider
        // active usages.
        val usages = getPackageUsageHistory(current.id)
        ClientPackageWriteRules.validateValidityChange(current, startsAt, expiresAt, usages)?.let {
            return rejected(it.toRejection())
        }
        val updated = updateClientPackage(current.id) {
            it.copy(startsAt = startsAt, expiresAt = expiresAt, updatedAt = now)
        }
        return committed(updated, null, ClientPackageMutationOutcome.VALIDITY_UPDATED)
    }

    private suspend fun VelvitixWriteScope.savePriorUsedUnits(
        command: SetClientPackagePriorUsedUnitsCommand,
    ): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> {
        val current = findClientPackage(command.packageId)
            ?: return rejected(ClientPackageMutationRejection.PackageNotFound)
        // An unchanged value returns ALREADY_COMMITTED without looking at usages.
        if (current.priorUsedUnits == command.priorUsedUnits) {
            return committed(current, null, ClientPackageMutationOutcome.ALREADY_COMMITTED)
        }

        val activeUsages = getActivePackageUsages(current.id)
        ClientPackageWriteRules.validatePriorUsedUnitsChange(current, command.priorUsedUnits, activeUsages)
            ?.let { return rejected(it.toRejection()) }
        val updated = updateClientPackage(current.id) {
            it.copy(priorUsedUnits = command.priorUsedUnits, updatedAt = now)
        }
        return committed(updated, null, ClientPackageMutationOutcome.PRIOR_USED_UNITS_UPDATED)
    }

    private suspend fun VelvitixWriteScope.cancelPackageSale(
        command: CancelClientPackageSaleCommand,
    ): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> {
        val current = findClientPackage(command.packageId)
            ?: return rejected(ClientPackageMutationRejection.PackageNotFound)
        // Only existence is required here; unlike create, an archived client does not block
        // cancellation.
        if (findClient(current.clientId) == null) return rejected(ClientPackageMutationRejection.ClientNotFound)

        val activeUsages = getActivePackageUsages(current.id)
        val ledgerHistory = getLedgerEntriesForPackage(current.id)
        val chargeEntry = when (
            val charge = ClientPackageWriteRules.cancellationCharge(current, activeUsages, ledgerHistory)
        ) {
            is ClientPackageWriteRuleResult.Success -> charge.value
            is ClientPackageWriteRuleResult.Failed -> return rejected(charge.reason.toRejection())
        }

        val targetState = chargeEntry?.let { entry ->
            val corrections = getLedgerCorrectionsForEntry(entry.id)
            when (val target = ClientLedgerWriteRules.resolveTarget(entry, corrections)) {
                is ClientLedgerWriteRuleResult.Success -> target.value
                is ClientLedgerWriteRuleResult.Failure -> return rejected(target.reason.toPackageRejection())
            }
        }
        // An existing reversal must belong to this package's ledger history.
        if (targetState?.activeReversal != null && ledgerHistory.none { it.id == targetState.activeReversal.id }) {
            return rejected(ClientPackageMutationRejection.InconsistentLedgerHistory)
        }

        // The package is already cancelled. With no charge, or with a reversal on record, this is
        // a repeat and succeeds. A charge with no active reversal cannot be explained by this path
        // and is rejected.
        if (current.status == ClientPackageStatus.CANCELLED) {
            return when {
                targetState == null -> committed(current, null, ClientPackageMutationOutcome.ALREADY_COMMITTED)
                targetState.activeReversal != null -> committed(
                    current,
                    targetState.activeReversal,
                    ClientPackageMutationOutcome.ALREADY_COMMITTED,
                )
                else -> rejected(ClientPackageMutationRejection.PackageAlreadyCancelled)
            }
        }

        // There are three cases: no charge, so nothing to reverse; a reversal already stored is
        // reused; otherwise a new reversal is built under the caller's id.
        val reversalEntry = when {
            targetState == null -> null
            targetState.activeReversal != null -> targetState.activeReversal
            else -> {
                if (findClientLedgerEntry(command.reversalEntryId) != null) {
                    return rejected(ClientPackageMutationRejection.LedgerEntryIdConflict)
                }
                when (
                    val reversal = ClientLedgerWriteRules.reversalEntry(
                        entryId = command.reversalEntryId,
                        targetState = targetState,
                        createdAt = now,
                        comment = "Отмена абонемента: ${current.title}",
                        requestedAt = now,
                        cancelRequest = true,
                    )
                ) {
                    is ClientLedgerWriteRuleResult.Success -> reversal.value
                    is ClientLedgerWriteRuleResult.Failure -> return rejected(reversal.reason.toPackageRejection())
                }.also { entry ->
                    ledgerAppendRejection(entry)?.let { error -> return rejected(error) }
                }
            }
        }

        val updated = updateClientPackage(current.id) {
            // Every non-CANCELLED status reaches this point. A status other than ACTIVE throws
            // IllegalStateException instead of returning a rejection.
            check(it.status == ClientPackageStatus.ACTIVE) {
                "Only an active package sale can be cancelled"
            }
            it.copy(status = ClientPackageStatus.CANCELLED, updatedAt = now)
        }
        // An already stored reversal is reused, a new one is inserted.
        val insertedEntry = reversalEntry?.let {
            if (targetState?.activeReversal != null) it else insertClientLedgerEntry(it)
        }
        return committed(updated, insertedEntry, ClientPackageMutationOutcome.CANCELLED)
    }

    // Checks that the client's ledger is consistent and can take the new entry.
    private suspend fun VelvitixWriteScope.ledgerAppendRejection(
        entry: ClientLedgerEntry,
    ): ClientPackageMutationRejection? {
        val history = getLedgerEntriesForClient(entry.clientId)
        // The history is fetched by client id, but any entry for another client is still treated
        // as inconsistent instead of being ignored.
        if (history.any { it.clientId != entry.clientId }) {
            return ClientPackageMutationRejection.InconsistentLedgerHistory
        }
        // Duplicate ids already in the stored history make it inconsistent, even before the new
        // entry is considered.
        if (history.mapTo(mutableSetOf()) { it.id }.size != history.size) {
            return ClientPackageMutationRejection.InconsistentLedgerHistory
        }
        if (history.any { it.id == entry.id }) return ClientPackageMutationRejection.LedgerEntryIdConflict
        // A null result means the client's balance with this contribution would overflow; the
        // value itself is not used.
        ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(
            clientId = entry.clientId,
            activeHistory = history,
            proposedContributionMinor = entry.balanceContributionMinor,
        ) ?: return ClientPackageMutationRejection.ArithmeticOverflow
        return null
    }
}
