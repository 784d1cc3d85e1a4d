package app.velvitix.feature.packages.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.packages.ClientPackagePriorUsedUnitsRuleFailure
import app.velvitix.core.domain.packages.ClientPackageSaleCancellationRuleFailure
import app.velvitix.core.domain.packages.ClientPackageValidityRuleFailure
import app.velvitix.feature.packages.domain.ClientPackageInput

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Every successful mutation commits a package and a ledger entry together, plus the outcome.
 */
internal fun committed(
    clientPackage: ClientPackage,
    ledgerEntry: ClientLedgerEntry,
    outcome: ClientPackageMutationOutcome,
): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> =
    VelvitixTransactionDecision.Commit(
        ClientPackageMutationCommit(clientPackage, ledgerEntry, outcome),
    )

/**
 * Wraps the reason in a Rollback decision so the transaction ends without committing.
 */
internal fun rejected(
    rejection: ClientPackageMutationRejection,
): VelvitixTransactionDecision<ClientPackageMutationCommit, ClientPackageMutationRejection> =
    VelvitixTransactionDecision.Rollback(
        rejection,
    )

/**
 * A new package always starts ACTIVE, with updatedAt equal to createdAt. Returns null when
 * ClientPackage.createOrNull refuses the data; zoneId is passed on as the expected zone.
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
    expectedZoneId = zoneId,
    referencePriceMinor = referencePriceMinor,
    purchasedAt = purchasedAt,
    startsAt = startsAt,
    expiresAt = expiresAt,
    status = ClientPackageStatus.ACTIVE,
    createdAt = createdAt,
    updatedAt = createdAt,
)

/**
 * Compares status and input-derived fields only. id, createdAt and updatedAt are ignored, so a
 * package stored earlier from the same input still matches.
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
 * Exact field-by-field equality, including id, timestamps and voidedAt. A stored entry that
 * differs in any field, even updatedAt, does not match.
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

private fun ClientPackageValidityRuleFailure.toRejection(): ClientPackageMutationRejection =
    when (this) {
        ClientPackageValidityRuleFailure.INVALID_DATE_RANGE ->
            ClientPackageMutationRejection.InvalidValidityRange

        ClientPackageValidityRuleFailure.USAGE_OUTSIDE_VALIDITY ->
            ClientPackageMutationRejection.UsageOutsideValidity

        // A usage-scope failure is reported as inconsistent package history, not as a validity
        // problem.
        ClientPackageValidityRuleFailure.INCONSISTENT_USAGE_SCOPE ->
            ClientPackageMutationRejection.InconsistentPackageHistory
    }

private fun ClientPackagePriorUsedUnitsRuleFailure.toRejection(): ClientPackageMutationRejection =
    when (this) {
        ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_HAS_USAGES ->
            ClientPackageMutationRejection.PackageHasUsages

        ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_CANCELLED ->
            ClientPackageMutationRejection.PackageAlreadyCancelled

        ClientPackagePriorUsedUnitsRuleFailure.VALUE_OUT_OF_RANGE ->
            ClientPackageMutationRejection.InvalidPriorUsedUnits

        // Maps to the same history rejection as the validity rules do.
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
 * Only overflow is reported on its own. Because of the else branch, every other ledger failure,
 * including any new one, becomes InconsistentLedgerHistory without a compile error.
 */
internal fun ClientLedgerWriteRuleFailure.toPackageRejection(): ClientPackageMutationRejection =
    when (this) {
        ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
            ClientPackageMutationRejection.ArithmeticOverflow

        else -> ClientPackageMutationRejection.InconsistentLedgerHistory
    }
