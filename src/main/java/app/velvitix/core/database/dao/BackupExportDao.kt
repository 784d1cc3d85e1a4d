/*
 * Reads every row of fourteen tables for a backup export, with one unfiltered SELECT * per table,
 * and returns each table as a list of its entity type. Room generates the implementation from the
 * annotations. Because the interface extends BackupExportReadDataSource, every method here
 * overrides one declared there, so callers can hold the narrower interface. The methods share no
 * state and need no call order. Each one is a separate suspend query, so two calls see the
 * database as it stands at the moment of each call.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Query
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

@Dao
interface BackupExportDao : BackupExportReadDataSource {
    /**
     * There is no ORDER BY, so SQLite returns rows in whatever order it scans them, and an export
     * that needs a stable order has to sort after reading. An empty table yields an empty list.
     */
    @Query("SELECT * FROM catalog_services")
    override suspend fun getServices(): List<ServiceEntity>

    @Query("SELECT * FROM crm_clients")
    override suspend fun getClients(): List<ClientEntity>

    @Query("SELECT * FROM calendar_appointments")
    override suspend fun getAppointments(): List<AppointmentEntity>

    @Query("SELECT * FROM calendar_appointment_services")
    override suspend fun getAppointmentServiceLines(): List<AppointmentServiceLineEntity>

    @Query("SELECT * FROM calendar_schedule_versions")
    override suspend fun getWorkScheduleVersions(): List<WorkScheduleVersionEntity>

    @Query("SELECT * FROM calendar_schedule_intervals")
    override suspend fun getWorkScheduleIntervals(): List<WorkScheduleIntervalEntity>

    @Query("SELECT * FROM calendar_block_records")
    override suspend fun getCalendarBlocks(): List<CalendarBlockEntity>

    @Query("SELECT * FROM accounting_client_packages")
    override suspend fun getClientPackages(): List<ClientPackageEntity>

    @Query("SELECT * FROM accounting_ledger_entries")
    override suspend fun getClientLedgerEntries(): List<ClientLedgerEntryEntity>

    @Query("SELECT * FROM accounting_package_usages")
    override suspend fun getPackageUsages(): List<PackageUsageEntity>

    @Query("SELECT * FROM accounting_expenses")
    override suspend fun getExpenses(): List<ExpenseEntity>

    @Query("SELECT * FROM calendar_work_schedules")
    override suspend fun getWorkSchedules(): List<WorkScheduleEntity>

    @Query("SELECT * FROM calendar_schedule_day_overrides")
    override suspend fun getScheduleDayOverrides(): List<ScheduleDayOverrideEntity>

    @Query("SELECT * FROM calendar_schedule_day_override_intervals")
    override suspend fun getScheduleDayOverrideIntervals(): List<ScheduleDayOverrideIntervalEntity>
}
