/*
 * Bundles one client's id with the services, appointments, service lines, packages and package
 * usages an appointment editor works from, plus an instant, time zone and locale.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID

data class AppointmentEditorContext(
    val clientId: UUID,
    val services: List<Service>,
    val appointments: List<Appointment>,
    val serviceLines: List<AppointmentServiceLine>,
    val clientPackages: List<ClientPackage>,
    val packageUsages: List<PackageUsage>,
    val packageStateRelativeTo: Instant,
    val zoneId: ZoneId,
    val allowsPackageBilling: Boolean = true,
    val allowsSeriesCreation: Boolean = true,
    val locale: Locale = Locale.forLanguageTag("ru-RU"),
)
