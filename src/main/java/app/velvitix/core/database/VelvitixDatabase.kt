/*
 * Declares the Room database as an abstract class with one abstract accessor per data access
 * object. The accessors cover clients, appointments and their service lines, services, expenses,
 * ledger entries, client packages and package usages, calendar blocks, and work schedules with
 * their versions and intervals. They also cover day overrides with their intervals, backup export
 * and restore, and a group of sync DAOs. The companion holds the database name and the schema
 * version that VelvitixMigrations must reach. Nothing here runs queries itself; callers get each
 * DAO through the accessors.
 */
package app.velvitix.core.database

import androidx.room.RoomDatabase
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.BackupExportDao
import app.velvitix.core.database.dao.BackupRestoreDao
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientLedgerEntryDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.ExpenseDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ScheduleDayOverrideDao
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.database.dao.ServiceDao
import app.velvitix.core.database.dao.SyncFrozenPushBatchDao
import app.velvitix.core.database.dao.SyncInitialBindingLifecycleDao
import app.velvitix.core.database.dao.SyncOutboxDao
import app.velvitix.core.database.dao.SyncPushLifecycleDao
import app.velvitix.core.database.dao.SyncRejectedChangeDao
import app.velvitix.core.database.dao.SyncReplicaStateDao
import app.velvitix.core.database.dao.SyncStoreStateDao
import app.velvitix.core.database.dao.WorkScheduleDao
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.database.dao.WorkScheduleVersionDao

/**
 * Extends RoomDatabase and declares no members besides the accessors and the companion, so a
 * concrete subclass must implement every accessor.
 */
abstract class VelvitixDatabase : RoomDatabase() {
    abstract fun clientDao(): ClientDao
    abstract fun appointmentDao(): AppointmentDao
    abstract fun appointmentServiceLineDao(): AppointmentServiceLineDao
    abstract fun serviceDao(): ServiceDao
    abstract fun expenseDao(): ExpenseDao
    abstract fun clientLedgerEntryDao(): ClientLedgerEntryDao
    /**
     * These sync accessors line up with the sync_outbox_entries table created in the 2 to 3 step,
     * and with the replica, frozen batch, store state, push lifecycle, rejected change and initial
     * binding tables created in the 3 to 4 step.
     */
    abstract fun syncOutboxDao(): SyncOutboxDao
    abstract fun syncStoreStateDao(): SyncStoreStateDao
    abstract fun syncReplicaStateDao(): SyncReplicaStateDao
    abstract fun syncFrozenPushBatchDao(): SyncFrozenPushBatchDao
    abstract fun syncPushLifecycleDao(): SyncPushLifecycleDao
    abstract fun syncRejectedChangeDao(): SyncRejectedChangeDao
    abstract fun syncInitialBindingLifecycleDao(): SyncInitialBindingLifecycleDao
    abstract fun backupExportDao(): BackupExportDao
    abstract fun backupRestoreDao(): BackupRestoreDao
    abstract fun clientPackageDao(): ClientPackageDao
    abstract fun packageUsageDao(): PackageUsageDao
    /**
     * The calendar block and schedule accessors line up with the tables that MIGRATION_1_2
     * creates.
     */
    abstract fun calendarBlockDao(): CalendarBlockDao
    abstract fun workScheduleDao(): WorkScheduleDao
    abstract fun workScheduleVersionDao(): WorkScheduleVersionDao
    abstract fun workScheduleIntervalDao(): WorkScheduleIntervalDao
    abstract fun scheduleDayOverrideDao(): ScheduleDayOverrideDao
    abstract fun scheduleDayOverrideIntervalDao(): ScheduleDayOverrideIntervalDao

    companion object {
        const val DATABASE_NAME: String = "velvitix.db"

        /**
         * This is the schema version the open database is upgraded to. VelvitixMigrations.all ends
         * with the 5 to 6 step, so raising this value needs a new step there that ends at the new
         * number.
         */
        const val VERSION: Int = 6
    }
}
