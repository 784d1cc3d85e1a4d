package app.velvitix.core.data.repository

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailMember

/**
 * Domain form of TodayEntitySnapshot. It exists only when every appointment, client, package and
 * usage mapped successfully.
 */
data class TodayRepositorySnapshot(
    val appointments: List<Appointment>,
    val hasLaterOpen: Boolean,
    val seriesTailMembers: List<AppointmentSeriesTailMember>,
    val clients: List<Client>,
    val packages: List<ClientPackage>,
    val usages: List<PackageUsage>,
)
