/*
 * Clears and refills the same fourteen tables that the export side reads, so a backup can be
 * restored by emptying each table and inserting its saved rows. Each delete is an unconditional
 * DELETE that returns the number of rows removed, and each insert takes a whole list in one call.
 * Room generates the class, which satisfies BackupRestoreWriteDataSource. The inserts use Room's
 * default ABORT conflict strategy. A table must therefore be emptied before its rows are inserted
 * again, or any row whose primary key is already present makes the insert fail.
 */
package app.velvitix.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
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

/**
 * Deletes and inserts are declared in interleaved groups, but the interface enforces no order. The
 * caller decides the sequence and any transaction that wraps it.
 */
@Dao
interface BackupRestoreDao : BackupRestoreWriteDataSource {
    /**
     * With no WHERE clause every ledger row is removed. The returned Int is the count deleted, so
     * zero means the table was already empty.
     */
    @Query("DELETE FROM accounting_ledger_entries")
    override suspend fun deleteClientLedgerEntries(): Int

    @Query("DELETE FROM accounting_package_usages")
    override suspend fun deletePackageUsages(): Int

    /**
     * Inserts the whole list inside one Room transaction. Under ABORT, a duplicate primary key
     * throws and none of the rows from that call are kept. An empty list inserts nothing.
     */
    @Insert
    override suspend fun insertClientLedgerEntries(entities: List<ClientLedgerEntryEntity>)

    @Insert
    override suspend fun insertPackageUsages(entities: List<PackageUsageEntity>)

    @Query("DELETE FROM accounting_expenses")
    override suspend fun deleteExpenses(): Int

    @Insert
    override suspend fun insertExpenses(entities: List<ExpenseEntity>)

    @Query("DELETE FROM calendar_appointment_services")
    override suspend fun deleteAppointmentServiceLines(): Int

    @Query("DELETE FROM accounting_client_packages")
    override suspend fun deleteClientPackages(): Int

    @Query("DELETE FROM calendar_appointments")
    override suspend fun deleteAppointments(): Int

    @Query("DELETE FROM calendar_block_records")
    override suspend fun deleteCalendarBlocks(): Int

    @Insert
    override suspend fun insertClientPackages(entities: List<ClientPackageEntity>)

    @Insert
    override suspend fun insertAppointments(entities: List<AppointmentEntity>)

    @Insert
    override suspend fun insertAppointmentServiceLines(entities: List<AppointmentServiceLineEntity>)

    @Insert
    override suspend fun insertCalendarBlocks(entities: List<CalendarBlockEntity>)

    @Query("DELETE FROM calendar_work_schedules")
    override suspend fun deleteWorkSchedules(): Int

    @Query("DELETE FROM calendar_schedule_day_override_intervals")
    override suspend fun deleteScheduleDayOverrideIntervals(): Int

    @Query("DELETE FROM calendar_schedule_day_overrides")
    override suspend fun deleteScheduleDayOverrides(): Int

    @Query("DELETE FROM calendar_schedule_intervals")
    override suspend fun deleteWorkScheduleIntervals(): Int

    @Query("DELETE FROM calendar_schedule_versions")
    override suspend fun deleteWorkScheduleVersions(): Int

    @Query("DELETE FROM crm_clients")
    override suspend fun deleteClients(): Int

    @Query("DELETE FROM catalog_services")
    override suspend fun deleteServices(): Int

    /**
     * This and the other inserts return Unit, so unlike the deletes they give no count. A caller
     * learns of a failure only through the thrown exception.
     */
    @Insert
    override suspend fun insertServices(entities: List<ServiceEntity>)

    @Insert
    override suspend fun insertClients(entities: List<ClientEntity>)

    @Insert
    override suspend fun insertWorkSchedules(entities: List<WorkScheduleEntity>)

    @Insert
    override suspend fun insertScheduleDayOverrides(entities: List<ScheduleDayOverrideEntity>)

    @Insert
    override suspend fun insertScheduleDayOverrideIntervals(entities: List<ScheduleDayOverrideIntervalEntity>)

    @Insert
    override suspend fun insertWorkScheduleVersions(entities: List<WorkScheduleVersionEntity>)

    @Insert
    override suspend fun insertWorkScheduleIntervals(entities: List<WorkScheduleIntervalEntity>)
}
