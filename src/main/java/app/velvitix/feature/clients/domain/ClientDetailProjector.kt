/*
 * Builds one read-only snapshot of everything a client's detail view needs from raw appointments,
 * packages, package usages and a ledger index. project works out each package's balance and
 * effective state, picks a primary active package, and builds lookup maps keyed by appointment id
 * and package id. It also sorts appointment history and hands both appointment items and ledger
 * display items to historyGroups with the given zone. The caller's cancellationCheckpoint runs at
 * the start, inside each loop and once more at the end, so a checkpoint that throws stops the work
 * partway. No state is kept between calls.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.ledger.ClientLedgerIndex
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import app.velvitix.core.domain.packages.ClientPackageUsageIndex
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import java.time.Instant
import java.time.ZoneId
import java.util.Comparator

object ClientDetailProjector {
    /**
     * Newest start first, then newest creation. The id string is the last tie-break, so
     * appointments with equal timestamps still sort in a fixed order.
     */
    private val appointmentHistoryOrder = compareByDescending<Appointment> { it.startsAt }
        .thenByDescending { it.createdAt }
        .thenBy { it.id.toString() }

    /**
     * Earliest expiry wins, and any package with an expiry ranks ahead of one without. For
     * example, expiry on day 5 beats day 9, which beats no expiry. Remaining ties go to the newest
     * createdAt, then to title, then to the id string.
     */
    private val primaryPackageOrder = Comparator<ClientPackageDetail> { first, second ->
        val left = first.clientPackage
        val right = second.clientPackage
        when {
            left.expiresAt != null &&
                right.expiresAt != null &&
                left.expiresAt != right.expiresAt -> left.expiresAt.compareTo(right.expiresAt)
            left.expiresAt != null && right.expiresAt == null -> -1
            left.expiresAt == null && right.expiresAt != null -> 1
            // The arguments are swapped here, so the more recently created package sorts first.
            left.createdAt != right.createdAt -> right.createdAt.compareTo(left.createdAt)
            left.title != right.title -> left.title.compareTo(right.title)
            else -> left.id.toString().compareTo(right.id.toString())
        }
    }

    fun project(
        client: Client,
        appointments: List<Appointment>,
        packages: List<ClientPackage>,
        packageUsages: List<PackageUsage>,
        ledgerIndex: ClientLedgerIndex,
        areClientPackagesEnabled: Boolean,
        areRegularAppointmentsEnabled: Boolean,
        now: Instant,
        zoneId: ZoneId,
        cancellationCheckpoint: () -> Unit = {}
    ): ClientDetailProjection {
        cancellationCheckpoint()
        // Built once from all usages and reused for every package's balance and effective state.
        val packageUsageIndex = ClientPackageUsageIndex.from(packageUsages, cancellationCheckpoint)
        val packageDetails = packages.map { clientPackage ->
            cancellationCheckpoint()
            ClientPackageDetail(
                clientPackage = clientPackage,
                balance = packageUsageIndex.balance(clientPackage),
                effectiveState = packageUsageIndex.effectiveState(clientPackage, now, zoneId)
            )
        }
        // Package details are computed even when packages are disabled, but no primary package is
        // chosen.
        val primaryPackage = if (areClientPackagesEnabled) {
            packageDetails.primaryPackage(cancellationCheckpoint)
        } else {
            null
        }
        val ledgerEntries = ledgerIndex.entriesForClient(client.id)
        // Only appointments that the ledger index has a summary for get an entry. The rest are
        // simply absent, not mapped to null.
        val paymentSummaries = buildMap {
            appointments.forEach { appointment ->
                cancellationCheckpoint()
                ledgerIndex.appointmentPaymentSummary(appointment.id)?.let { summary ->
                    put(appointment.id, summary)
                }
            }
        }
        val usageByAppointmentId = buildMap {
            packageUsages.forEach { usage ->
                cancellationCheckpoint()
                // If two usages share an appointmentId, the later one in the list replaces the
                // earlier one.
                put(usage.appointmentId, usage)
            }
        }
        val packageTitlesById = buildMap {
            packages.forEach { clientPackage ->
                cancellationCheckpoint()
                put(clientPackage.id, clientPackage.title)
            }
        }
        val appointmentsById = buildMap {
            appointments.forEach { appointment ->
                cancellationCheckpoint()
                put(appointment.id, appointment)
            }
        }
        val displayLedgerEntries = ledgerIndex.displayItems(ledgerEntries, cancellationCheckpoint)
        val historyAppointments = appointments.sortedWithCheckpoint(
            appointmentHistoryOrder,
            cancellationCheckpoint
        )
        // Items follow the sorted history order, not the caller's list order.
        val appointmentHistoryItems = historyAppointments.map { appointment ->
            cancellationCheckpoint()
            val usage = usageByAppointmentId[appointment.id]
            ClientAppointmentHistoryItem(
                appointment = appointment,
                isFullyPaid = appointment.status == AppointmentStatus.COMPLETED &&
                    appointment.plannedPackageId == null &&
                    usage == null &&
                    paymentSummaries[appointment.id]?.isFullyPaid == true,
                writtenOffPackageTitle = usage?.packageId?.let(packageTitlesById::get),
                plannedPackageTitle = appointment.plannedPackageId?.let(packageTitlesById::get)
            )
        }
        return ClientDetailProjection(
            client = client,
            appointments = immutableList(appointments),
            appointmentPaymentSummaries = immutableMap(paymentSummaries),
            ledgerItems = displayLedgerEntries,
            balance = ledgerIndex.balance(client.id),
            packages = immutableList(packageDetails),
            packageUsages = immutableList(packageUsages),
            packageUsagesByAppointmentId = immutableMap(usageByAppointmentId),
            summaryAppointment = summaryAppointment(appointments, now, cancellationCheckpoint),
            primaryPackage = primaryPackage,
            regularAppointment = ClientRegularAppointmentSummary.makeOrNull(
                appointments = appointments,
                now = now,
                zoneId = zoneId,
                isFeatureEnabled = areRegularAppointmentsEnabled
            ),
            areClientPackagesEnabled = areClientPackagesEnabled,
            areRegularAppointmentsEnabled = areRegularAppointmentsEnabled,
            evaluatedAt = now,
            zoneId = zoneId,
            appointmentHistoryGroups = historyGroups(
                items = appointmentHistoryItems,
                instant = { item -> item.appointment.startsAt },
                zoneId = zoneId,
                cancellationCheckpoint = cancellationCheckpoint
            ),
            ledgerHistoryGroups = historyGroups(
                items = displayLedgerEntries,
                instant = ClientLedgerDisplayItem::displayDate,
                zoneId = zoneId,
                cancellationCheckpoint = cancellationCheckpoint
            ),
            appointmentsById = immutableMap(appointmentsById),
            packageTitlesById = immutableMap(packageTitlesById)
        ).also {
            cancellationCheckpoint()
        }
    }

    /**
     * Tries CURRENT, then NEXT, then LAST. The current check uses the half-open window startsAt <=
     * now < endsAt. For example, with confirmed appointments at 10:00–11:00 and 14:00, now = 10:30
     * gives CURRENT for the first, and now = 12:00 gives NEXT for the 14:00 one. NEXT is the first
     * match in list order, not necessarily the earliest. LAST ignores status, and an empty list
     * gives null.
     */
    private fun summaryAppointment(
        appointments: List<Appointment>,
        now: Instant,
        cancellationCheckpoint: () -> Unit
    ): ClientSummaryAppointment? {
        appointments.firstOrNull { appointment ->
            cancellationCheckpoint()
            appointment.status == AppointmentStatus.CONFIRMED &&
                appointment.startsAt <= now &&
                now < appointment.endsAt
        }?.let { return ClientSummaryAppointment(ClientSummaryAppointmentKind.CURRENT, it) }
        appointments.firstOrNull { appointment ->
            cancellationCheckpoint()
            appointment.status == AppointmentStatus.CONFIRMED && appointment.startsAt > now
        }?.let { return ClientSummaryAppointment(ClientSummaryAppointmentKind.NEXT, it) }
        return appointments.lastOrNull()?.let { ClientSummaryAppointment(ClientSummaryAppointmentKind.LAST, it) }
    }

    /**
     * Takes a single pass and keeps the lowest-ranked ACTIVE package under primaryPackageOrder.
     * The strict < means a comparator tie keeps the item seen first. If no package is ACTIVE, the
     * result is null.
     */
    private fun List<ClientPackageDetail>.primaryPackage(
        cancellationCheckpoint: () -> Unit
    ): ClientPackageDetail? {
        var selected: ClientPackageDetail? = null
        forEach { item ->
            cancellationCheckpoint()
            if (item.effectiveState == ClientPackageEffectiveState.ACTIVE &&
                (selected == null || primaryPackageOrder.compare(item, selected) < 0)
            ) {
                selected = item
            }
        }
        cancellationCheckpoint()
        return selected
    }
}
