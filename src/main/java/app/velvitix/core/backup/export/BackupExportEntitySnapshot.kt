/*
 * Groups the stored entities gathered for one backup export into a single value, one list per
 * entity type, fourteen lists in all.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.database.entity.CalendarBlockEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.ExpenseEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity
import app.velvitix.core.database.entity.ServiceEntity
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleVersionEntity

/**
 * Being a data class, two snapshots are equal only when all fourteen lists hold equal elements in
 * the same order, and copy can swap out one list. Lists may be empty, and nothing here checks that
 * rows in one list refer to rows present in another, such as an appointment's client.
 */
internal data class BackupExportEntitySnapshot(
    val clients: List<ClientEntity>,
    val appointments: List<AppointmentEntity>,
    val clientPackages: List<ClientPackageEntity>,
    val packageUsages: List<PackageUsageEntity>,
    val clientLedgerEntries: List<ClientLedgerEntryEntity>,
    val expenses: List<ExpenseEntity>,
    val services: List<ServiceEntity>,
    val appointmentServiceLines: List<AppointmentServiceLineEntity>,
    val calendarBlocks: List<CalendarBlockEntity>,
    val workSchedules: List<WorkScheduleEntity>,
    val workScheduleVersions: List<WorkScheduleVersionEntity>,
    val workScheduleIntervals: List<WorkScheduleIntervalEntity>,
    val scheduleDayOverrides: List<ScheduleDayOverrideEntity>,
    val scheduleDayOverrideIntervals: List<ScheduleDayOverrideIntervalEntity>,
)
