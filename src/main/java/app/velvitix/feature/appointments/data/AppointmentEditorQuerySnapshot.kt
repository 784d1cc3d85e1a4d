package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service
import java.time.ZoneId

/** Snapshot of the data the appointment editor works with. */
data class AppointmentEditorQuerySnapshot(
    val client: Client,
    val appointment: Appointment?,
    val appointments: List<Appointment>,
    val services: List<Service>,
    val serviceLines: List<AppointmentServiceLine>,
    val clientPackages: List<ClientPackage>,
    val packageUsages: List<PackageUsage>,
    /** Time zone used for display, or `null` when unknown. */
    val scheduleZoneId: ZoneId? = null,
)
