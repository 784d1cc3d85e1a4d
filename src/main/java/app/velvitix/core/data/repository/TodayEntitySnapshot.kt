package app.velvitix.core.data.repository

import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentSeriesTailRow
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.PackageUsageEntity

/**
 * hasLaterOpen and seriesTailRows are carried over without entity mapping.
 */
data class TodayEntitySnapshot(
    val appointments: List<AppointmentEntity>,
    val hasLaterOpen: Boolean,
    val seriesTailRows: List<AppointmentSeriesTailRow>,
    val clients: List<ClientEntity>,
    val packages: List<ClientPackageEntity>,
    val usages: List<PackageUsageEntity>,
)
