package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.ledger.AppointmentPaymentSummary
import app.velvitix.core.domain.ledger.ClientLedgerBalance
import app.velvitix.core.domain.ledger.ClientLedgerDisplayItem
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Data class equality compares all nineteen properties, including evaluatedAt and zoneId. Two
 * projections built at different instants are therefore never equal, even when everything else
 * matches. Every property is val, so a changed view needs copy().
 */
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
