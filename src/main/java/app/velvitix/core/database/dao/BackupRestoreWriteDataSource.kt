/*
 * Declares the write side of a backup restore: for each of the fourteen entity kinds, one function
 * removes every stored row and one stores a given list. It contains no SQL; BackupRestoreDao
 * supplies it through Room. Deletes report how many rows they removed as an Int, while inserts
 * return nothing. Code using this interface can therefore count what was cleared but not what was
 * written.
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
 * There are fourteen delete functions and fourteen insert functions, one of each per entity kind.
 * None takes a filter, so every delete clears its whole kind.
 */
interface BackupRestoreWriteDataSource {
    /**
     * In BackupRestoreDao this is the row count of an unfiltered DELETE, so calling it twice in a
     * row yields zero the second time.
     */
    suspend fun deleteClientLedgerEntries(): Int

    suspend fun deletePackageUsages(): Int

    /**
     * Takes the full list for the kind at once. In BackupRestoreDao, a primary key that is already
     * present aborts the call with an exception.
     */
    suspend fun insertClientLedgerEntries(entities: List<ClientLedgerEntryEntity>)

    suspend fun insertPackageUsages(entities: List<PackageUsageEntity>)

    suspend fun deleteExpenses(): Int

    suspend fun insertExpenses(entities: List<ExpenseEntity>)

    suspend fun deleteAppointmentServiceLines(): Int

    suspend fun deleteClientPackages(): Int

    suspend fun deleteAppointments(): Int

    suspend fun deleteCalendarBlocks(): Int

    suspend fun insertClientPackages(entities: List<ClientPackageEntity>)

    suspend fun insertAppointments(entities: List<AppointmentEntity>)

    suspend fun insertAppointmentServiceLines(entities: List<AppointmentServiceLineEntity>)

    suspend fun insertCalendarBlocks(entities: List<CalendarBlockEntity>)

    suspend fun deleteWorkSchedules(): Int

    suspend fun deleteScheduleDayOverrideIntervals(): Int

    suspend fun deleteScheduleDayOverrides(): Int

    suspend fun deleteWorkScheduleIntervals(): Int

    suspend fun deleteWorkScheduleVersions(): Int

    suspend fun deleteClients(): Int

    suspend fun deleteServices(): Int

    suspend fun insertServices(entities: List<ServiceEntity>)

    suspend fun insertClients(entities: List<ClientEntity>)

    suspend fun insertWorkSchedules(entities: List<WorkScheduleEntity>)

    suspend fun insertScheduleDayOverrides(entities: List<ScheduleDayOverrideEntity>)

    suspend fun insertScheduleDayOverrideIntervals(entities: List<ScheduleDayOverrideIntervalEntity>)

    suspend fun insertWorkScheduleVersions(entities: List<WorkScheduleVersionEntity>)

    suspend fun insertWorkScheduleIntervals(entities: List<WorkScheduleIntervalEntity>)
}
