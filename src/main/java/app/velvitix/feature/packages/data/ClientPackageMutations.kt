/*
 * Performs the write side of client packages. It creates a package with an optional charge ledger
 * entry, changes its validity dates or prior used units, and cancels its sale with a reversing
 * ledger entry. Each public method hands one private builder to the runner's write scope. The
 * builder returns either a Commit, holding the stored package, the ledger entry involved and an
 * outcome, or a Rollback holding one rejection. Commands carry caller-chosen ids, so a resent
 * command is recognised and answered as ALREADY_COMMITTED instead of being written twice. Failures
 * from the core package and ledger rules are translated into rejections by the mapping functions
 * here.
 */
package app.velvitix.feature.packages.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleResult
import app.velvitix.core.domain.ledger.ClientLedgerWriteRules
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.packages.ClientPackagePriorUsedUnitsRuleFailure
import app.velvitix.core.domain.packages.ClientPackageSaleCancellationRuleFailure
import app.velvitix.core.domain.packages.ClientPackageValidityRuleFailure
import app.velvitix.core.domain.packages.ClientPackageWriteRuleResult
import app.velvitix.core.domain.packages.ClientPackageWriteRules
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.feature.packages.domain.CancelClientPackageSaleCommand
import app.velvitix.feature.packages.domain.ClientPackageInput
import app.velvitix.feature.packages.domain.CreateClientPackageCommand
import app.velvitix.feature.packages.domain.SetClientPackagePriorUsedUnitsCommand
import app.velvitix.feature.packages.domain.UpdateClientPackageValidityCommand
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Success path shared by every mutation; ledgerEntry is null when the mutation touches no ledger
 * entry or the package has no charge.
 */
internal fun committed(
    clientPackage: ClientPackage,
    ledgerEntry: ClientLedgerEntry?,
    outcome: ClientPackageMutationOutcome,
): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> =
    VelvitixTransactionDecision.Commit(
        ClientPackageMutationCommit(clientPackage, ledgerEntry, outcome),
    )

/**
 * Failure path shared by every mutation: each early exit in the builders below returns through
 * here with exactly one rejection.
 */
internal fun rejected(
    rejection: ClientPackageMutationRejection,
): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> =
    VelvitixTransactionDecision.Rollback(
        rejection,
    )

/**
 * Builds a new package from already normalized input. Status is always ACTIVE and createdAt
 * doubles as updatedAt. Returns null when ClientPackage.createOrNull refuses the values.
 */
internal fun ClientPackageInput.toClientPackageOrNull(
    id: UUID,
    zoneId: ZoneId,
    createdAt: Instant,
): ClientPackage? = ClientPackage.createOrNull(
    id = id,
    clientId = clientId,
    title = title,
    totalUnits = totalUnits,
    zoneId = zoneId,
    referencePriceMinor = referencePriceMinor,
    purchasedAt = purchasedAt,
    startsAt = startsAt,
    expiresAt = expiresAt,
    status = ClientPackageStatus.ACTIVE,
    createdAt = createdAt,
    updatedAt = createdAt,
)

/**
 * Decides whether a stored package matches a create request. Only the fields a create sets are
 * compared, not id, zone or timestamps. A package that has since been cancelled, or whose dates
 * were changed, therefore no longer matches.
 */
internal fun ClientPackage.matchesCreate(input: ClientPackageInput): Boolean =
    status == ClientPackageStatus.ACTIVE &&
        clientId == input.clientId &&
        title == input.title &&
        totalUnits == input.totalUnits &&
        referencePriceMinor == input.referencePriceMinor &&
        purchasedAt == input.purchasedAt &&
        startsAt == input.startsAt &&
        expiresAt == input.expiresAt

/**
 * Compares a stored ledger entry field by field with the one the create request would generate,
 * including createdAt and voidedAt, so voiding or editing the stored entry makes them differ.
 */
internal fun ClientLedgerEntry.matchesGeneratedEntry(expected: ClientLedgerEntry): Boolean =
    id == expected.id &&
        clientId == expected.clientId &&
        kind == expected.kind &&
        balanceDeltaMinor == expected.balanceDeltaMinor &&
        currencyCode == expected.currencyCode &&
        occurredAt == expected.occurredAt &&
        title == expected.title &&
        note == expected.note &&
        appointmentId == expected.appointmentId &&
        packageId == expected.packageId &&
        reversesEntryId == expected.reversesEntryId &&
        metadataJson == expected.metadataJson &&
        createdAt == expected.createdAt &&
        updatedAt == expected.updatedAt &&
        voidedAt == expected.voidedAt

/**
 * Maps validity-rule failures; a usage-scope inconsistency is reported as inconsistent package
 * history rather than as a date problem.
 */
private fun ClientPackageValidityRuleFailure.toRejection(): ClientPackageMutationRejection =
    when (this) {
        ClientPackageValidityRuleFailure.INVALID_DATE_RANGE ->
            ClientPackageMutationRejection.InvalidValidityRange

        ClientPackageValidityRuleFailure.USAGE_OUTSIDE_VALIDITY ->
            ClientPackageMutationRejection.UsageOutsideValidity

        ClientPackageValidityRuleFailure.INCONSISTENT_USAGE_SCOPE ->
            ClientPackageMutationRejection.InconsistentPackageHistory
    }

/**
 * Maps prior-used-units failures; VALUE_OUT_OF_RANGE becomes InvalidPriorUsedUnits and a cancelled
 * package becomes PackageAlreadyCancelled.
 */
private fun ClientPackagePriorUsedUnitsRuleFailure.toRejection(): ClientPackageMutationRejection =
    when (this) {
        ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_HAS_USAGES ->
            ClientPackageMutationRejection.PackageHasUsages

        ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_CANCELLED ->
            ClientPackageMutationRejection.PackageAlreadyCancelled

        ClientPackagePriorUsedUnitsRuleFailure.VALUE_OUT_OF_RANGE ->
            ClientPackageMutationRejection.InvalidPriorUsedUnits

        ClientPackagePriorUsedUnitsRuleFailure.INCONSISTENT_USAGE_SCOPE ->
            ClientPackageMutationRejection.InconsistentPackageHistory
    }

private fun ClientPackageSaleCancellationRuleFailure.toRejection(): ClientPackageMutationRejection =
    when (this) {
        ClientPackageSaleCancellationRuleFailure.PACKAGE_HAS_USAGES ->
            ClientPackageMutationRejection.PackageHasUsages

        ClientPackageSaleCancellationRuleFailure.MULTIPLE_PACKAGE_CHARGES ->
            ClientPackageMutationRejection.MultiplePackageCharges

        ClientPackageSaleCancellationRuleFailure.PACKAGE_CHARGE_MISSING ->
            ClientPackageMutationRejection.PackageChargeMissing

        ClientPackageSaleCancellationRuleFailure.INCONSISTENT_PACKAGE_HISTORY ->
            ClientPackageMutationRejection.InconsistentPackageHistory
    }

/**
 * Only arithmetic overflow keeps a rejection of its own; the else branch folds every other ledger
 * write-rule failure into InconsistentLedgerHistory.
 */
internal fun ClientLedgerWriteRuleFailure.toPackageRejection(): ClientPackageMutationRejection =
    when (this) {
        ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
            ClientPackageMutationRejection.ArithmeticOverflow

        else -> ClientPackageMutationRejection.InconsistentLedgerHistory
    }

/**
 * Implements ClientPackageMutator over a transaction runner, with generateId supplying the fresh
 * UUIDs that go into commands.
 */
public class ClientPackageMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateId: () -> UUID,
) : ClientPackageMutator {
    /**
     * Both id helpers draw from the same generator; a command resent with the ids of its first
     * attempt reaches the replay branches instead of creating duplicates.
     */
    override fun newPackageId(): UUID = generateId()

    override fun newLedgerEntryId(): UUID = generateId()

    /**
     * Each public mutation is one write transaction whose body is the matching private builder;
     * that builder's decision becomes the VelvitixTransactionResult.
     */
    override suspend fun create(command: CreateClientPackageCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { createPackage(command) }

    override suspend fun updateValidity(command: UpdateClientPackageValidityCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { saveValidity(command) }

    override suspend fun setPriorUsedUnits(command: SetClientPackagePriorUsedUnitsCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { savePriorUsedUnits(command) }

    override suspend fun cancelSale(command: CancelClientPackageSaleCommand): VelvitixTransactionResult<ClientPackageMutationCommit, ClientPackageMutationRejection> =
        transactionRunner.write { cancelPackageSale(command) }

    private suspend fun VelvitixWriteScope.createPackage(
        command: CreateClientPackageCommand,
    ): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> {
        // Input is normalized with the scope's zone first, so every later comparison, including
        // the replay check, works on normalized values; null means the input could not be
        // normalized.
        val input = command.input.normalizedOrNull(zoneId)
            ?: return rejected(ClientPackageMutationRejection.InvalidPackageData)
        // Price and charge entry id must come together: a price with an entry id creates a charge,
        // neither creates no charge, and either one alone is rejected as invalid data.
        if ((input.referencePriceMinor == null) != (command.chargeEntryId == null)) {
            return rejected(ClientPackageMutationRejection.InvalidPackageData)
        }

        // The replay check runs before the client lookups, so a repeated create is answered from
        // the stored rows even if the client has since been archived.
        findClientPackage(command.packageId)?.let { existing ->
            return createReplayDecision(command, input, existing)
        }

        val client = findClient(input.clientId)
            ?: return rejected(ClientPackageMutationRejection.ClientNotFound)
        // New packages are refused for a missing or archived client; cancellation below only
        // requires that the client exists.
        if (client.isArchived) return rejected(ClientPackageMutationRejection.ClientArchived)

        // The package takes the command's id and the scope's current time and zone; the
        // caller-chosen id is what lets a resend be detected.
        val clientPackage = input.toClientPackageOrNull(command.packageId, zoneId, now)
            ?: return rejected(ClientPackageMutationRejection.InvalidPackageData)

        // The charge entry id must be unused anywhere in the ledger before the entry is generated
        // from the package; if generation returns null, the request counts as invalid package
        // data.
        val chargeEntry = command.chargeEntryId?.let { entryId ->
            if (findClientLedgerEntry(entryId) != null) {
                return rejected(ClientPackageMutationRejection.LedgerEntryIdConflict)
            }
            ClientLedgerWriteRules.packageChargeEntryOrNull(
                id = entryId,
                clientPackage = clientPackage,
                createdAt = now,
                zoneId = zoneId,
            ) ?: return rejected(ClientPackageMutationRejection.InvalidPackageData)
        }
        // The charge is also checked against the client's whole ledger, for consistency and
        // balance overflow, before anything is inserted.
        chargeEntry?.let { ledgerAppendRejection(it)?.let { error -> return rejected(error) } }

        // The package is inserted before its charge, and the values returned by the inserts, not
        // the built objects, go into the commit.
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
        // Any difference in the create fields means the id already belongs to a different package.
        if (!existing.matchesCreate(normalizedInput)) {
            return rejected(ClientPackageMutationRejection.PackageIdConflict)
        }
        // Without a charge id there is nothing more to compare, so the stored package is returned
        // as already committed with no entry.
        val entryId = command.chargeEntryId
            ?: return committed(existing, null, ClientPackageMutationOutcome.ALREADY_COMMITTED)

        // The expected charge is regenerated with the stored package's createdAt. The first
        // attempt used the same now for the package and its entry, so an unchanged stored entry
        // compares equal.
        val expectedEntry = ClientLedgerWriteRules.packageChargeEntryOrNull(
            id = entryId,
            clientPackage = existing,
            createdAt = existing.createdAt,
            zoneId = zoneId,
        ) ?: return rejected(ClientPackageMutationRejection.PackageIdConflict)
        // A charge id with no stored entry means the stored package was not created with this
        // charge, so the package id is reported as conflicting.
        val existingEntry = findClientLedgerEntry(entryId)
            ?: return rejected(ClientPackageMutationRejection.PackageIdConflict)
        // The entry exists but differs from the regenerated one, for example after being voided,
        // so the entry id is reported as conflicting instead.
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
        // A null start or expiry stays null; a value DomainTime cannot turn into a canonical
        // package day in the scope's zone rejects the whole command.
        val startsAt = command.startsAt?.let {
            DomainTime.canonicalPackageDayOrNull(it, zoneId)
                ?: return rejected(ClientPackageMutationRejection.InvalidValidityRange)
        }
        val expiresAt = command.expiresAt?.let {
            DomainTime.canonicalPackageDayOrNull(it, zoneId)
                ?: return rejected(ClientPackageMutationRejection.InvalidValidityRange)
        }
        // The comparison uses the canonical values, so resending the same dates commits nothing
        // and skips reading usages.
        if (current.startsAt == startsAt && current.expiresAt == expiresAt) {
            return committed(current, null, ClientPackageMutationOutcome.ALREADY_COMMITTED)
        }

        // The full usage history is read, not only active usages; validateValidityChange returns a
        // failure, or null when the new range fits every usage.
        val usages = getPackageUsageHistory(current.id)
        ClientPackageWriteRules.validateValidityChange(current, startsAt, expiresAt, usages)?.let {
            return rejected(it.toRejection())
        }
        // updatedAt is refreshed only on an actual change; the update returns the stored row that
        // goes into the commit.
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
        // Same idempotent shortcut: an equal value commits the current package unchanged.
        if (current.priorUsedUnits == command.priorUsedUnits) {
            return committed(current, null, ClientPackageMutationOutcome.ALREADY_COMMITTED)
        }

        // Unlike the validity change, this rule receives only active usages, together with the
        // whole current package and the requested value.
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
        // Only the client's existence is checked; an archived client does not block cancelling a
        // sale.
        if (findClient(current.clientId) == null) return rejected(ClientPackageMutationRejection.ClientNotFound)

        val activeUsages = getActivePackageUsages(current.id)
        val ledgerHistory = getLedgerEntriesForPackage(current.id)
        // The charge is found from active usages and the package's ledger entries. A Success with
        // a null value means the package has no charge, and a Failure carries one of the
        // cancellation reasons mapped above.
        val chargeEntry = when (
            val charge = ClientPackageWriteRules.cancellationCharge(current, activeUsages, ledgerHistory)
        ) {
            is ClientPackageWriteRuleResult.Success -> charge.value
            is ClientPackageWriteRuleResult.Failed -> return rejected(charge.reason.toRejection())
        }

        // For a charge, its correction entries are resolved into a target state whose
        // activeReversal is the reversal the ledger rules report, if any.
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

        // A cancelled package counts as a replay only if it has no charge, or if its charge
        // already has a reversal, which is returned again. A charge without a reversal on a
        // cancelled package is rejected.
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

        // There are three cases: no charge gives no ledger entry, an existing reversal is reused,
        // and otherwise a new reversal is built with the command's id, dated now, with a note made
        // from the package title.
        val reversalEntry = when {
            targetState == null -> null
            targetState.activeReversal != null -> targetState.activeReversal
            else -> {
                // The new reversal id must be unused, and the built entry must pass the same
                // ledger append checks as a new charge.
                if (findClientLedgerEntry(command.reversalEntryId) != null) {
                    return rejected(ClientPackageMutationRejection.LedgerEntryIdConflict)
                }
                when (
                    val reversal = ClientLedgerWriteRules.reversalEntry(
                        id = command.reversalEntryId,
                        targetState = targetState,
                        occurredAt = now,
                        note = "Отмена абонемента: ${current.title}",
                        createdAt = now,
                        allowZeroTerminalCharge = true,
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
            // If the stored row is no longer ACTIVE when the update runs, check throws
            // IllegalStateException instead of returning a rejection.
            check(it.status == ClientPackageStatus.ACTIVE) {
                "Only an active package sale can be cancelled"
            }
            it.copy(status = ClientPackageStatus.CANCELLED, updatedAt = now)
        }
        // An already stored reversal is reused, a new one is inserted.
        val insertedEntry = reversalEntry?.let {
            // targetState is non-null whenever reversalEntry is, so this test separates a reused
            // reversal, which is not inserted again, from a newly built one.
            if (targetState?.activeReversal != null) it else insertClientLedgerEntry(it)
        }
        // The commit carries the reused or new reversal, or null for a package without a charge;
        // the outcome is CANCELLED either way.
        return committed(updated, insertedEntry, ClientPackageMutationOutcome.CANCELLED)
    }

    // Checks that the client's ledger is consistent and can take the new entry.
    private suspend fun VelvitixWriteScope.ledgerAppendRejection(
        entry: ClientLedgerEntry,
    ): ClientPackageMutationRejection? {
        // History is fetched by the entry's client id, and any row belonging to another client is
        // treated as inconsistent history.
        val history = getLedgerEntriesForClient(entry.clientId)
        if (history.any { it.clientId != entry.clientId }) {
            return ClientPackageMutationRejection.InconsistentLedgerHistory
        }
        // Duplicate ids are found by size: ids a, b, a collect into a set of 2 against 3 rows,
        // which gives InconsistentLedgerHistory.
        if (history.mapTo(mutableSetOf()) { it.id }.size != history.size) {
            return ClientPackageMutationRejection.InconsistentLedgerHistory
        }
        if (history.any { it.id == entry.id }) return ClientPackageMutationRejection.LedgerEntryIdConflict
        // Only the nullness of the prospective balance matters: null means summing the new
        // contribution into the balance would overflow, and a non-null value is discarded.
        ClientLedgerWriteRules.prospectiveClientBalanceMinorOrNull(
            clientId = entry.clientId,
            currentEntries = history,
            newContributionMinor = entry.balanceContributionMinor,
        ) ?: return ClientPackageMutationRejection.ArithmeticOverflow
        // Null tells the caller the entry can be appended.
        return null
    }
}
