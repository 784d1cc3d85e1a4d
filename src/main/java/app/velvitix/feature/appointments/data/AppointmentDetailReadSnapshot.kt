/*
 * Bundles one appointment with a client, package records, package usages, service lines and an
 * optional schedule zone into one value object, with no logic beyond data-class equality, copy and
 * toString.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import java.time.ZoneId
import java.util.UUID

/**
 * clientAppointments is the only property with a default, so callers may omit it and get an empty
 * list; scheduleZoneId may be null but has no default, so every caller must pass it explicitly.
 */
data class AppointmentDetailReadSnapshot(
    val appointment: Appointment,
    val client: Client,
    val clientPackages: List<ClientPackage>,
    val packageUsages: List<PackageUsage>,
    val packageUsageAppointmentClientIds: Map<UUID, UUID>,
    val appointmentPackageUsages: List<PackageUsage>,
    val serviceLines: List<AppointmentServiceLine>,
    val clientAppointments: List<Appointment> = emptyList(),
    val scheduleZoneId: ZoneId?,
)
