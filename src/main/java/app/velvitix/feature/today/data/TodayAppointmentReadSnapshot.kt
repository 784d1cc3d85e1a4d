package app.velvitix.feature.today.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailMember
import java.util.UUID

/**
 * A missing key means no client, package or usage was read for that id.
 */
internal data class TodayAppointmentReadSnapshot(
    val today: List<Appointment>,
    val pastOpenCandidates: List<Appointment>,
    val tomorrowOpen: List<Appointment>,
    val hasLaterOpen: Boolean,
    val seriesTailMembers: List<AppointmentSeriesTailMember>,
    val clientsById: Map<UUID, Client>,
    val packagesById: Map<UUID, ClientPackage>,
    val packageUsagesByAppointmentId: Map<UUID, PackageUsage>,
)
