/*
 * Holds a client's appointments, payments, ledger, packages and regular-appointment data together
 * with month-grouped history and lookup maps as one value. The helpers build the pieces: they
 * group items by calendar month, sort them while calling a cancellation checkpoint throughout, and
 * copy results into unmodifiable collections.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.ledger.AppointmentPaymentSummary
import app.velvitix.core.domain.ledger.ClientLedgerBalance
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.Collections
import java.util.UUID

data class ClientDetailProjection(
    val client: Client,
    val appointments: List<Appointment>,
    val appointmentPaymentSummaries: Map<UUID, AppointmentPaymentSummary>,
    val ledgerItems: List<ClientLedgerDisplayItem>,
    val balance: ClientLedgerBalance?,
    val packages: List<ClientPackageDetail>,
    val packageUsages: List<PackageUsage>,
    val packageUsagesByAppointmentId: Map<UUID, PackageUsage>,
    val summaryAppointment: ClientSummaryAppointment?,
    val primaryPackage: ClientPackageDetail?,
    val regularAppointment: ClientRegularAppointmentSummary?,
    val areClientPackagesEnabled: Boolean,
    val areRegularAppointmentsEnabled: Boolean,
    val evaluatedAt: Instant,
    val zoneId: ZoneId,
    val appointmentHistoryGroups: List<ClientHistoryMonthGroup<ClientAppointmentHistoryItem>>,
    val ledgerHistoryGroups: List<ClientHistoryMonthGroup<ClientLedgerDisplayItem>>,
    val appointmentsById: Map<UUID, Appointment>,
    val packageTitlesById: Map<UUID, String>,
)

/**
 * Months appear in the order first seen, so items must already be sorted for the groups to be
 * chronological. The month comes from the zone: an instant at 23:30 UTC on a month's last day
 * lands in the next month for a zone at UTC+1.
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
    /**
     * Each group's builder list is copied and wrapped, so no mutable list escapes.
     */
    return immutableList(groupedItems.map { (month, groupItems) ->
        cancellationCheckpoint()
        ClientHistoryMonthGroup(month, immutableList(groupItems))
    })
}

/**
 * Copies the elements into a fresh list and sorts that list stably, so equal elements keep their
 * input order. The checkpoint runs on each copy, each comparison and once at the end.
 */
internal fun <T> Iterable<T>.sortedWithCheckpoint(
    comparator: Comparator<in T>,
    cancellationCheckpoint: () -> Unit
): List<T> {
    val sortedItems = ArrayList<T>()
    forEach { item ->
        cancellationCheckpoint()
        sortedItems += item
    }
    sortedItems.sortWith { left, right ->
        cancellationCheckpoint()
        comparator.compare(left, right)
    }
    // With empty input neither loop calls the checkpoint, so this call guarantees at least one
    // check.
    cancellationCheckpoint()
    return sortedItems
}

/**
 * Copying before wrapping means later changes to the source are not seen, and writes through the
 * result throw UnsupportedOperationException.
 */
internal fun <T> immutableList(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))

/**
 * The LinkedHashMap copy keeps the source map's iteration order.
 */
internal fun <K, V> immutableMap(values: Map<K, V>): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(values))
