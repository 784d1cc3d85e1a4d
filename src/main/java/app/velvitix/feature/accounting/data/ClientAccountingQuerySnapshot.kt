/*
 * Holds one emitted accounting state for a client, as built by ClientAccountingQueries.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import java.util.UUID

/**
 * Data-class equality over every field is what lets distinctUntilChanged suppress repeated
 * identical snapshots.
 */
data class ClientAccountingQuerySnapshot(
    val client: Client,
    val appointments: List<Appointment>,
    val packages: List<ClientPackage>,
    val historicalAppointmentId: UUID?,
    val historicalAppointment: Appointment?,
    val packageUsages: List<PackageUsage>,
    val appointmentPackageUsages: List<PackageUsage>,
    val fixedAppointmentUsageScopeId: UUID?
)
