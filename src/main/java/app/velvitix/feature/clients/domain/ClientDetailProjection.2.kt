package app.velvitix.feature.clients.domain

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.Collections

/**
 * Groups items by calendar month of their instant in zoneId, keeping months in first-seen order,
 * so callers sort items first. A month that reappears later in the input joins its first group
 * rather than starting a new one. Empty input gives an empty list.
 */
internal fun <T> historyGroups(
    items: List<T>,
    instant: (T) -> Instant,
    zoneId: ZoneId,
    cancellationCheckpoint: () -> Unit
): List<ClientHistoryMonthGroup<T>> {
    val groupedItems = linkedMapOf<YearMonth, MutableList<T>>()
    items.forEach { item ->
        cancellationCheckpoint()
        val month = YearMonth.from(instant(item).atZone(zoneId))
        groupedItems.getOrPut(month) { mutableListOf() } += item
    }
    return immutableList(groupedItems.map { (month, groupItems) ->
        cancellationCheckpoint()
        ClientHistoryMonthGroup(month, immutableList(groupItems))
    })
}

/**
 * Collects into a fresh list and sorts it stably, so equal elements keep input order. The
 * checkpoint inside the comparator lets cancellation stop a long sort midway.
 */
internal fun <T> Iterable<T>.sortedWithCheckpoint(
    comparator: Comparator<in T>,
    cancellationCheckpoint: () -> Unit
): List<T> {
    val indexedItems = ArrayList<T>()
    forEach { item ->
        cancellationCheckpoint()
        indexedItems += item
    }
    indexedItems.sortWith { left, right ->
        cancellationCheckpoint()
        comparator.compare(left, right)
    }
    cancellationCheckpoint()
    return indexedItems
}

/**
 * Copies before wrapping, so later changes to the source collection do not show through.
 */
internal fun <T> immutableList(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

internal fun <K, V> immutableMap(values: Map<K, V>): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(values))
