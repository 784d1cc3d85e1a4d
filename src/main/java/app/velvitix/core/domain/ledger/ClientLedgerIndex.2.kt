package app.velvitix.core.domain.ledger

import app.velvitix.core.domain.model.ClientLedgerEntryKind

import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Only these two kinds count as reversals. Adjustments are linked corrections but not reversals.
 */
internal fun ClientLedgerEntryKind.isReversal(): Boolean =
    this == ClientLedgerEntryKind.CHARGE_REVERSAL || this == ClientLedgerEntryKind.PAYMENT_REVERSAL

internal fun ClientLedgerEntryKind.isLinkedCorrection(): Boolean =
    isReversal() || this == ClientLedgerEntryKind.PAYMENT_ADJUSTMENT || this == ClientLedgerEntryKind.CHARGE_ADJUSTMENT

internal fun <T> immutableList(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

internal fun <T> immutableSet(values: Collection<T>): Set<T> =
    Collections.unmodifiableSet(LinkedHashSet(values))

internal fun <K, V> immutableMap(values: Map<K, V>): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(values))

private fun <K, V, R> Map<K, V>.mapValuesWithCheckpoint(
    cancellationCheckpoint: () -> Unit,
    transform: (V) -> R
): Map<K, R> = LinkedHashMap<K, R>(size).also { result ->
    for ((key, value) in this) {
        // Checked before each transform, so an empty map never calls the checkpoint.
        cancellationCheckpoint()
        result[key] = transform(value)
    }
}

/**
 * The outer map and each inner list are copied in key order. The checkpoint runs once per key,
 * before that key's list is copied.
 */
internal fun <K, V> immutableNestedListsMap(
    values: Map<K, Collection<V>>,
    cancellationCheckpoint: () -> Unit
): Map<K, List<V>> = LinkedHashMap<K, List<V>>(values.size).also { result ->
    for ((key, value) in values) {
        cancellationCheckpoint()
        result[key] = immutableList(value)
    }
}.let(::immutableMap)

private const val CANCELLATION_CHECK_COMPARISONS = 256

/**
 * Sorts with [comparator], calling [cancellationCheckpoint] every
 * [CANCELLATION_CHECK_COMPARISONS] comparisons and once after sorting.
 */
internal fun <T> Collection<T>.sortedWithCheckpoint(
    comparator: Comparator<in T>,
    cancellationCheckpoint: () -> Unit
): List<T> {
    var sequentialComparisons = 0
    val ordered = this.sortedWith(
        Comparator { left, right ->
            if (sequentialComparisons++ % CANCELLATION_CHECK_COMPARISONS == 0) {
                cancellationCheckpoint()
            }
            comparator.compare(left, right)
        }
    )
    // With zero or one element the comparator never runs, so this is the only checkpoint then.
    cancellationCheckpoint()
    return ordered
}
