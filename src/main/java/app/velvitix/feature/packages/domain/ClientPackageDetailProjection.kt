/*
 * Holds the package detail data class plus internal helpers. Three mappers turn rule failures from
 * sale cancellation, prior used units and ledger writes into presentation reasons. Small utilities
 * build an unavailable cancellation state, defensive immutable copies and a sort that can be
 * cancelled.
 */
package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.ledger.ClientLedgerWriteRuleFailure
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.packages.ClientPackagePriorUsedUnitsRuleFailure
import app.velvitix.core.domain.packages.ClientPackageSaleCancellationRuleFailure
import java.time.Instant
import java.time.ZoneId
import java.util.Collections
import java.util.UUID

/**
 * Detail view of a client package with its balance, usage details and sale cancellation state,
 * evaluated at [evaluatedAt] in [zoneId].
 */
data class ClientPackageDetailProjection(
    val clientPackage: ClientPackage,
    val client: Client,
    val balance: ClientPackageBalance?,
    val effectiveState: ClientPackageEffectiveState?,
    val usageDetails: List<ClientPackageUsageDetail>,
    val pricePerUnitMinor: Long?,
    val saleCancellation: ClientPackageSaleCancellationState,
    val priorUsedUnits: ClientPackagePriorUsedUnitsState,
    val packageLedgerEntryIds: Set<UUID>,
    val evaluatedAt: Instant,
    val zoneId: ZoneId,
)

/**
 * Each failure maps to the reason with the same name; the when has no else branch, so a new rule
 * failure will not compile until it is mapped here.
 */
internal fun ClientPackageSaleCancellationRuleFailure.toPresentationReason():
    ClientPackageSaleCancellationUnavailableReason =
    when (this) {
        ClientPackageSaleCancellationRuleFailure.PACKAGE_HAS_USAGES -> ClientPackageSaleCancellationUnavailableReason.PACKAGE_HAS_USAGES
        ClientPackageSaleCancellationRuleFailure.MULTIPLE_PACKAGE_CHARGES -> ClientPackageSaleCancellationUnavailableReason.MULTIPLE_PACKAGE_CHARGES
        ClientPackageSaleCancellationRuleFailure.PACKAGE_CHARGE_MISSING -> ClientPackageSaleCancellationUnavailableReason.PACKAGE_CHARGE_MISSING
        ClientPackageSaleCancellationRuleFailure.INCONSISTENT_PACKAGE_HISTORY -> ClientPackageSaleCancellationUnavailableReason.INCONSISTENT_PACKAGE_HISTORY
    }

internal fun ClientPackagePriorUsedUnitsRuleFailure.toPresentationReason():
    ClientPackagePriorUsedUnitsUnavailableReason =
    when (this) {
        ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_HAS_USAGES -> ClientPackagePriorUsedUnitsUnavailableReason.PACKAGE_HAS_USAGES
        ClientPackagePriorUsedUnitsRuleFailure.PACKAGE_CANCELLED -> ClientPackagePriorUsedUnitsUnavailableReason.PACKAGE_ALREADY_CANCELLED
        // Two distinct rule failures collapse into one history reason, so presentation cannot tell
        // an out-of-range value from an inconsistent usage scope.
        ClientPackagePriorUsedUnitsRuleFailure.VALUE_OUT_OF_RANGE,
        ClientPackagePriorUsedUnitsRuleFailure.INCONSISTENT_USAGE_SCOPE ->
        ClientPackagePriorUsedUnitsUnavailableReason.INCONSISTENT_PACKAGE_HISTORY
    }

internal fun ClientLedgerWriteRuleFailure.toPresentationReason():
    ClientPackageSaleCancellationUnavailableReason =
    when (this) {
        // Overflow is the only ledger write failure kept as its own sale cancellation reason.
        ClientLedgerWriteRuleFailure.ARITHMETIC_OVERFLOW ->
            ClientPackageSaleCancellationUnavailableReason.ARITHMETIC_OVERFLOW

        // The remaining seven failures all become one inconsistent-ledger reason.
        ClientLedgerWriteRuleFailure.INVALID_AMOUNT,
        ClientLedgerWriteRuleFailure.TARGET_VOIDED,
        ClientLedgerWriteRuleFailure.TARGET_KIND_UNSUPPORTED,
        ClientLedgerWriteRuleFailure.TARGET_ALREADY_REVERSED,
        ClientLedgerWriteRuleFailure.TARGET_NOT_REVERSIBLE,
        ClientLedgerWriteRuleFailure.NO_AMOUNT_CHANGE,
        ClientLedgerWriteRuleFailure.INCONSISTENT_HISTORY ->
            ClientPackageSaleCancellationUnavailableReason.INCONSISTENT_LEDGER_HISTORY
    }

internal fun unavailable(
    reason: ClientPackageSaleCancellationUnavailableReason
): ClientPackageSaleCancellationState =
    ClientPackageSaleCancellationState.Unavailable(reason)

/**
 * Copying before wrapping makes the result independent of the caller's list; a wrapper alone would
 * still show later changes to the source.
 */
internal fun <T> immutableList(values: List<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

/**
 * LinkedHashSet keeps the source set's iteration order in the copy.
 */
internal fun <T> immutableSet(values: Set<T>): Set<T> =
    Collections.unmodifiableSet(LinkedHashSet(values))

// Sorts a copy, giving the caller a chance to cancel on every comparison.
internal fun <T> List<T>.sortedWithCheckpoint(
    comparator: Comparator<in T>,
    cancellationCheckpoint: () -> Unit
): List<T> {
    val sorted = ArrayList(this)
    // Lists with fewer than two elements need no comparisons, so the checkpoint may not run inside
    // the sort at all.
    sorted.sortWith { left, right ->
        cancellationCheckpoint()
        comparator.compare(left, right)
    }
    // This final call guarantees at least one checkpoint per sort, including for empty and
    // single-element lists.
    cancellationCheckpoint()
    return sorted
}
