/*
 * Holds one appointment entity together with related database rows: its client, which may be null,
 * plus lists of packages, package usages, service lines, other appointments and work schedules.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.database.entity.WorkScheduleEntity

/**
 * packageUsages and appointmentPackageUsages are separate fields of the same entity type, and any
 * of the lists may be empty.
 */
data class AppointmentDetailEntitySnapshot(
    val appointment: AppointmentEntity,
    val client: ClientEntity?,
    val clientPackages: List<ClientPackageEntity>,
    val packageUsages: List<PackageUsageEntity>,
    val packageUsageAppointments: List<AppointmentEntity>,
    val appointmentPackageUsages: List<PackageUsageEntity>,
    val serviceLines: List<AppointmentServiceLineEntity>,
    val clientAppointments: List<AppointmentEntity>,
    val activeScheduleCandidates: List<WorkScheduleEntity>,
)
