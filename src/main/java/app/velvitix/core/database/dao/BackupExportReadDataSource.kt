/*
 * Declares the read side of a backup export as fourteen suspend functions, each returning every
 * entity of one kind as a list. It holds no SQL. BackupExportDao implements it with one table
 * query per function, so code written against this interface gets whole-table reads without
 * depending on Room. The calls are independent and may be made in any order.
 */
package app.velvitix.core.database.dao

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
 * No function takes an argument, so an implementation has no filter or paging to honour. Each call
 * stands for the full set of one entity kind.
 */
interface BackupExportReadDataSource {
    suspend fun getServices(): List<ServiceEntity>

    suspend fun getClients(): List<ClientEntity>

    suspend fun getAppointments(): List<AppointmentEntity>

    suspend fun getAppointmentServiceLines(): List<AppointmentServiceLineEntity>

    suspend fun getWorkScheduleVersions(): List<WorkScheduleVersionEntity>

    suspend fun getWorkScheduleIntervals(): List<WorkScheduleIntervalEntity>

    suspend fun getCalendarBlocks(): List<CalendarBlockEntity>

    suspend fun getClientPackages(): List<ClientPackageEntity>

    suspend fun getClientLedgerEntries(): List<ClientLedgerEntryEntity>

    suspend fun getPackageUsages(): List<PackageUsageEntity>

    suspend fun getExpenses(): List<ExpenseEntity>

    suspend fun getWorkSchedules(): List<WorkScheduleEntity>

    suspend fun getScheduleDayOverrides(): List<ScheduleDayOverrideEntity>

    suspend fun getScheduleDayOverrideIntervals(): List<ScheduleDayOverrideIntervalEntity>
}
