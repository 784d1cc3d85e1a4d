/*
 * Defines the app's local SQLite schema through Room and exposes one access object per DAO
 * interface. Room drives the work through the delegate returned by createOpenDelegate. On a new
 * file createAllTables builds every table and index. On each open, onOpen turns on foreign-key
 * enforcement and starts change tracking. After migrations, onValidateSchema compares every table
 * with the expected columns, keys and indices. The same 21 table names also appear in
 * dropAllTables, createInvalidationTracker and clearAllTables, and the DDL strings must match the
 * validation blocks, so any schema change has to touch all of these together with the version
 * number.
 */
package app.velvitix.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.AppointmentDao_Impl
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.AppointmentServiceLineDao_Impl
import app.velvitix.core.database.dao.BackupExportDao
import app.velvitix.core.database.dao.BackupExportDao_Impl
import app.velvitix.core.database.dao.BackupRestoreDao
import app.velvitix.core.database.dao.BackupRestoreDao_Impl
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.CalendarBlockDao_Impl
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientDao_Impl
import app.velvitix.core.database.dao.ClientLedgerEntryDao
import app.velvitix.core.database.dao.ClientLedgerEntryDao_Impl
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.ClientPackageDao_Impl
import app.velvitix.core.database.dao.ExpenseDao
import app.velvitix.core.database.dao.ExpenseDao_Impl
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.PackageUsageDao_Impl
import app.velvitix.core.database.dao.ScheduleDayOverrideDao
import app.velvitix.core.database.dao.ScheduleDayOverrideDao_Impl
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao_Impl
import app.velvitix.core.database.dao.ServiceDao
import app.velvitix.core.database.dao.ServiceDao_Impl
import app.velvitix.core.database.dao.SyncFrozenPushBatchDao
import app.velvitix.core.database.dao.SyncFrozenPushBatchDao_Impl
import app.velvitix.core.database.dao.SyncInitialBindingLifecycleDao
import app.velvitix.core.database.dao.SyncInitialBindingLifecycleDao_Impl
import app.velvitix.core.database.dao.SyncOutboxDao
import app.velvitix.core.database.dao.SyncOutboxDao_Impl
import app.velvitix.core.database.dao.SyncPushLifecycleDao
import app.velvitix.core.database.dao.SyncPushLifecycleDao_Impl
import app.velvitix.core.database.dao.SyncRejectedChangeDao
import app.velvitix.core.database.dao.SyncRejectedChangeDao_Impl
import app.velvitix.core.database.dao.SyncReplicaStateDao
import app.velvitix.core.database.dao.SyncReplicaStateDao_Impl
import app.velvitix.core.database.dao.SyncStoreStateDao
import app.velvitix.core.database.dao.SyncStoreStateDao_Impl
import app.velvitix.core.database.dao.WorkScheduleDao
import app.velvitix.core.database.dao.WorkScheduleDao_Impl
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.database.dao.WorkScheduleIntervalDao_Impl
import app.velvitix.core.database.dao.WorkScheduleVersionDao
import app.velvitix.core.database.dao.WorkScheduleVersionDao_Impl

import kotlin.reflect.KClass

/**
 * Concrete VelvitixDatabase: defines a version 6 schema of 21 tables and hands out one instance
 * per DAO.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class VelvitixDatabase_Impl : VelvitixDatabase() {
  /**
   * Kotlin's lazy uses synchronized initialisation by default. The first call to backupExportDao
   * builds the object, and every later or concurrent caller gets that same instance for the life
   * of this database object. The object receives this database as its only constructor argument.
   */
  private val _backupExportDao: Lazy<BackupExportDao> = lazy {
    BackupExportDao_Impl(this)
  }

  /**
   * Same lazy pattern. Nothing is built until backupRestoreDao is first called, so a session that
   * never calls it never creates this object.
   */
  private val _backupRestoreDao: Lazy<BackupRestoreDao> = lazy {
    BackupRestoreDao_Impl(this)
  }

  /**
   * The client-side fields from here to the schedule group follow the same pattern. Each is built
   * once on first access and shared by all later callers of its accessor.
   */
  private val _clientDao: Lazy<ClientDao> = lazy {
    ClientDao_Impl(this)
  }

  private val _appointmentDao: Lazy<AppointmentDao> = lazy {
    AppointmentDao_Impl(this)
  }

  private val _clientLedgerEntryDao: Lazy<ClientLedgerEntryDao> = lazy {
    ClientLedgerEntryDao_Impl(this)
  }

  private val _expenseDao: Lazy<ExpenseDao> = lazy {
    ExpenseDao_Impl(this)
  }

  private val _clientPackageDao: Lazy<ClientPackageDao> = lazy {
    ClientPackageDao_Impl(this)
  }

  private val _packageUsageDao: Lazy<PackageUsageDao> = lazy {
    PackageUsageDao_Impl(this)
  }

  private val _serviceDao: Lazy<ServiceDao> = lazy {
    ServiceDao_Impl(this)
  }

  private val _appointmentServiceLineDao: Lazy<AppointmentServiceLineDao> = lazy {
    AppointmentServiceLineDao_Impl(this)
  }

  private val _calendarBlockDao: Lazy<CalendarBlockDao> = lazy {
    CalendarBlockDao_Impl(this)
  }

  /**
   * The next five fields serve the schedule tables. In createAllTables those tables form a chain
   * of foreign keys: versions point at schedules, intervals at versions, day overrides at
   * schedules and override intervals at overrides.
   */
  private val _workScheduleDao: Lazy<WorkScheduleDao> = lazy {
    WorkScheduleDao_Impl(this)
  }

  private val _workScheduleVersionDao: Lazy<WorkScheduleVersionDao> = lazy {
    WorkScheduleVersionDao_Impl(this)
  }

  private val _workScheduleIntervalDao: Lazy<WorkScheduleIntervalDao> = lazy {
    WorkScheduleIntervalDao_Impl(this)
  }

  private val _scheduleDayOverrideDao: Lazy<ScheduleDayOverrideDao> = lazy {
    ScheduleDayOverrideDao_Impl(this)
  }

  private val _scheduleDayOverrideIntervalDao: Lazy<ScheduleDayOverrideIntervalDao> = lazy {
    ScheduleDayOverrideIntervalDao_Impl(this)
  }

  /**
   * The sync fields below follow the same lazy pattern. None of the sync tables in createAllTables
   * declares a foreign key, so the database does not tie their rows to the business tables.
   */
  private val _syncOutboxDao: Lazy<SyncOutboxDao> = lazy {
    SyncOutboxDao_Impl(this)
  }

  private val _syncReplicaStateDao: Lazy<SyncReplicaStateDao> = lazy {
    SyncReplicaStateDao_Impl(this)
  }

  private val _syncFrozenPushBatchDao: Lazy<SyncFrozenPushBatchDao> = lazy {
    SyncFrozenPushBatchDao_Impl(this)
  }

  private val _syncStoreStateDao: Lazy<SyncStoreStateDao> = lazy {
    SyncStoreStateDao_Impl(this)
  }

  private val _syncPushLifecycleDao: Lazy<SyncPushLifecycleDao> = lazy {
    SyncPushLifecycleDao_Impl(this)
  }

  private val _syncRejectedChangeDao: Lazy<SyncRejectedChangeDao> = lazy {
    SyncRejectedChangeDao_Impl(this)
  }

  private val _syncInitialBindingLifecycleDao: Lazy<SyncInitialBindingLifecycleDao> = lazy {
    SyncInitialBindingLifecycleDao_Impl(this)
  }

  /**
   * Room calls this while it sets up the database and keeps the returned delegate for every open.
   * The version number 6 is compared with the file's user_version to decide whether to create,
   * migrate or just open. The first string is the value that createAllTables stores in
   * room_master_table. On open, Room compares the stored value with these strings, and a mismatch
   * with no version change stops the open with an integrity error.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Editing either string by hand, without the schema and stored value changing with it, makes
    // existing files fail Room's identity check when they are opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "64d0dd703552c211120d44ae76fe8bbb", "a393246ddd8cb8cd51bb545539121d2a") {
      // Room runs this when it builds the schema in an empty file. That happens for a new database
      // and after dropAllTables during a destructive rebuild. Every statement uses IF NOT EXISTS,
      // so a repeated run does not fail on objects that are already present. Tables may reference
      // tables created later in this method, because SQLite resolves foreign-key targets only when
      // rows are written.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The ids are TEXT primary keys, which SQLite does not alias to the rowid. The inserting
        // code must therefore supply every id, and NOT NULL rejects a missing one. Only name and
        // the two timestamps are required. The other profile fields and archived_at may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clients` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT, `important_info` TEXT, `note` TEXT, `birthday` INTEGER, `source` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `archived_at` INTEGER, PRIMARY KEY(`id`))")
        // Leading with archived_at groups rows by that value, and SQLite places NULL first in
        // ascending order. Within each group rows are ordered by name, then created_at, then id. A
        // query that fixes archived_at and sorts by name can read rows straight from the index.
        // Ending with id makes the order total, so two clients with the same name and creation
        // time still have a stable order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_clients_archived_name` ON `clients` (`archived_at` ASC, `name` ASC, `created_at` ASC, `id` ASC)")
        // Same name ordering without the archive column. A query that does not constrain
        // archived_at cannot use the index above for name order, because that index's first column
        // would have to be fixed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_clients_name` ON `clients` (`name` ASC, `created_at` ASC, `id` ASC)")
        // When an INSERT leaves them out, duration_minutes defaults to 60 and status_raw_value to
        // 'confirmed'. client_id is required and must match a clients row once foreign keys are
        // on. planned_package_id may be null, which satisfies its foreign key. With NO ACTION,
        // deleting a client or package that an appointment still references fails at the end of
        // the statement instead of cascading.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `appointments` (`id` TEXT NOT NULL, `client_id` TEXT NOT NULL, `starts_at` INTEGER NOT NULL, `duration_minutes` INTEGER NOT NULL DEFAULT 60, `service_name` TEXT, `price_minor` INTEGER, `note` TEXT, `planned_package_id` TEXT, `series_id` TEXT, `status_raw_value` TEXT NOT NULL DEFAULT 'confirmed', `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`planned_package_id`) REFERENCES `client_packages`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Orders appointments by deleted_at, then start time, with created_at and id as
        // tie-breakers. Rows that share a deleted_at value, such as all NULLs, sit together in
        // start order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_appointments_visible_start` ON `appointments` (`deleted_at` ASC, `starts_at` ASC, `created_at` ASC, `id` ASC)")
        // Same ordering inside one client. A query fixing client_id and deleted_at reads that
        // client's appointments in start order without a sort step.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_appointments_client_visible_start` ON `appointments` (`client_id` ASC, `deleted_at` ASC, `starts_at` ASC, `created_at` ASC, `id` ASC)")
        // Single-column index on the nullable package reference. Finding appointments that point
        // at a package, including SQLite's own check when a client_packages row is deleted or its
        // id changes, does not need to scan the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_appointments_planned_package` ON `appointments` (`planned_package_id`)")
        // Ledger rows always belong to a client. They can also point at an appointment, a package,
        // or another ledger row through reverses_entry_id. That self-reference means an entry that
        // a reversal points at cannot be deleted while the reversal exists. balance_delta_minor
        // may be null, currency_code defaults to 'RUB', and metadata_json is plain TEXT that the
        // database does not check.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `client_ledger_entries` (`id` TEXT NOT NULL, `client_id` TEXT NOT NULL, `kind_raw_value` TEXT NOT NULL, `balance_delta_minor` INTEGER, `currency_code` TEXT NOT NULL DEFAULT 'RUB', `occurred_at` INTEGER NOT NULL, `title` TEXT NOT NULL, `note` TEXT, `appointment_id` TEXT, `package_id` TEXT, `reverses_entry_id` TEXT, `metadata_json` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `voided_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`appointment_id`) REFERENCES `appointments`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`package_id`) REFERENCES `client_packages`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`reverses_entry_id`) REFERENCES `client_ledger_entries`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // The order directions are mixed. occurred_at and created_at descend while id ascends, so
        // a client's newest entries come first. Example: two entries with equal occurred_at and
        // created_at and ids "a" and "b" come out as "a" then "b".
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_ledger_client_recent` ON `client_ledger_entries` (`client_id` ASC, `occurred_at` DESC, `created_at` DESC, `id` ASC)")
        // Same newest-first order across all clients, for reads that are not limited to one
        // client.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_ledger_recent` ON `client_ledger_entries` (`occurred_at` DESC, `created_at` DESC, `id` ASC)")
        // Ascending order inside one appointment_id, so a query fixing that id gets the
        // appointment's entries oldest first. Rows with a NULL appointment_id are grouped at the
        // start of the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_ledger_appointment_order` ON `client_ledger_entries` (`appointment_id` ASC, `occurred_at` ASC, `created_at` ASC, `id` ASC)")
        // The same oldest-first order keyed by package_id instead of appointment.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_ledger_package_order` ON `client_ledger_entries` (`package_id` ASC, `occurred_at` ASC, `created_at` ASC, `id` ASC)")
        // Pairs the reversed entry's id with voided_at. Looking up entries that reverse a given
        // entry, optionally narrowed by whether they are voided, stays inside the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_ledger_reversal_target` ON `client_ledger_entries` (`reverses_entry_id` ASC, `voided_at` ASC)")
        // Expenses have no client link. The only foreign key is the optional self-reference in
        // replaces_expense_id, so an expense that another row replaces cannot be deleted while
        // that row exists. amount_minor is required and currency_code defaults to 'RUB'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `expenses` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `amount_minor` INTEGER NOT NULL, `currency_code` TEXT NOT NULL DEFAULT 'RUB', `occurred_at` INTEGER NOT NULL, `note` TEXT, `replaces_expense_id` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `voided_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`replaces_expense_id`) REFERENCES `expenses`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // SQLite treats NULLs as distinct in a unique index, so any number of expenses may have no
        // replacement target. Each target can be named by only one row. Example: once B sets
        // replaces_expense_id to A, inserting C with the same value A fails with a constraint
        // error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `ux_expenses_replaces` ON `expenses` (`replaces_expense_id`)")
        // Newest-first order for expenses: occurred_at and created_at descending, id ascending as
        // the final tie-breaker.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_expenses_recent` ON `expenses` (`occurred_at` DESC, `created_at` DESC, `id` ASC)")
        // A package always belongs to a client and must have total_units. prior_used_units, the
        // price and the three dates are optional, and status_raw_value defaults to 'active'.
        // client_id must match an existing client, and a client with packages cannot be deleted
        // under NO ACTION.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `client_packages` (`id` TEXT NOT NULL, `client_id` TEXT NOT NULL, `title` TEXT NOT NULL, `total_units` INTEGER NOT NULL, `prior_used_units` INTEGER, `reference_price_minor` INTEGER, `purchased_at` INTEGER, `starts_at` INTEGER, `expires_at` INTEGER, `status_raw_value` TEXT NOT NULL DEFAULT 'active', `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Lists one client's packages with the most recently created first. Packages created at
        // the same time are ordered by title and then id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_client_packages_client_recent` ON `client_packages` (`client_id` ASC, `created_at` DESC, `title` ASC, `id` ASC)")
        // Each usage must name both an existing package and an existing appointment, because
        // neither column is nullable. units defaults to 1 when an INSERT omits it. deleted_at is
        // nullable, so a usage can be marked without removing its row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `package_usages` (`id` TEXT NOT NULL, `package_id` TEXT NOT NULL, `appointment_id` TEXT NOT NULL, `units` INTEGER NOT NULL DEFAULT 1, `used_at` INTEGER NOT NULL, `note` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`package_id`) REFERENCES `client_packages`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`appointment_id`) REFERENCES `appointments`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Declared without directions, which SQLite treats as ascending. The validation block for
        // this table therefore lists both columns as ASC.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_package_usages_appointment_active` ON `package_usages` (`appointment_id`, `deleted_at`)")
        // Inside one package and one deleted_at value, usages come newest used_at first, then
        // newest created_at, with id ascending breaking remaining ties.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_package_usages_package_recent` ON `package_usages` (`package_id` ASC, `deleted_at` ASC, `used_at` DESC, `created_at` DESC, `id` ASC)")
        // Service rows carry a required title and default duration and an optional default price.
        // Nothing here references other tables. Appointment service lines reference this table, so
        // a service still used by a line cannot be deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `services` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `default_duration_minutes` INTEGER NOT NULL, `default_price_minor` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `archived_at` INTEGER, PRIMARY KEY(`id`))")
        // Same shape as the client indices: rows are grouped by archived_at, then ordered by title
        // with created_at and id as tie-breakers.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_services_archived_title` ON `services` (`archived_at` ASC, `title` ASC, `created_at` ASC, `id` ASC)")
        // Title order alone, for queries that do not fix archived_at.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_services_title` ON `services` (`title` ASC, `created_at` ASC, `id` ASC)")
        // A line must belong to an existing appointment. service_id is nullable, so a line can
        // exist with no service row behind it. The title, duration and price are stored on the
        // line itself, so reading a line does not need the services row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `appointment_service_lines` (`id` TEXT NOT NULL, `appointment_id` TEXT NOT NULL, `service_id` TEXT, `title` TEXT NOT NULL, `duration_minutes` INTEGER NOT NULL, `price_minor` INTEGER, `sort_index` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`appointment_id`) REFERENCES `appointments`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`service_id`) REFERENCES `services`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Gives an appointment's lines in sort_index order. Lines with equal sort_index fall back
        // to created_at and then id, so the order never depends on insertion order alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_service_lines_appointment_order` ON `appointment_service_lines` (`appointment_id` ASC, `sort_index` ASC, `created_at` ASC, `id` ASC)")
        // Lets SQLite find lines for a service when that service row is deleted or its id changes,
        // and serves lookups by service, without a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_service_lines_service` ON `appointment_service_lines` (`service_id`)")
        // Calendar blocks stand alone with no foreign keys. starts_at and ends_at are both
        // required integers. is_all_day is an INTEGER column, the form Room uses for Kotlin
        // booleans (0 or 1). Each block stores its own time zone identifier as text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calendar_blocks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `note` TEXT, `starts_at` INTEGER NOT NULL, `ends_at` INTEGER NOT NULL, `is_all_day` INTEGER NOT NULL, `time_zone_identifier` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`))")
        // Groups blocks by deleted_at and then orders them by start, end, creation time and id.
        // Scanning one deleted_at group in start order stops at the first start past a range.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_calendar_blocks_active_interval` ON `calendar_blocks` (`deleted_at` ASC, `starts_at` ASC, `ends_at` ASC, `created_at` ASC, `id` ASC)")
        // Root of the schedule chain: one row per schedule with its time zone identifier and
        // soft-delete timestamp.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `work_schedules` (`id` TEXT NOT NULL, `time_zone_identifier` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`))")
        // Orders schedules inside each deleted_at group by creation time, with id as the
        // tie-breaker.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_work_schedules_active_order` ON `work_schedules` (`deleted_at` ASC, `created_at` ASC, `id` ASC)")
        // Each version points at its schedule. effective_from_local_date is stored as TEXT, so the
        // database sorts and compares it as a string, not as a date.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `work_schedule_versions` (`id` TEXT NOT NULL, `work_schedule_id` TEXT NOT NULL, `effective_from_local_date` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`work_schedule_id`) REFERENCES `work_schedules`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Orders one schedule's versions by effective date as text. That order is chronological
        // only if the stored date format sorts lexically, for example zero-padded year-month-day.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_schedule_versions_active_effective` ON `work_schedule_versions` (`work_schedule_id` ASC, `deleted_at` ASC, `effective_from_local_date` ASC, `created_at` ASC, `id` ASC)")
        // Intervals hang off a version, not off the schedule. weekday_raw_value is TEXT, and
        // start_minute and end_minute are required integers. The database does not check that
        // end_minute is after start_minute.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `work_schedule_intervals` (`id` TEXT NOT NULL, `schedule_version_id` TEXT NOT NULL, `weekday_raw_value` TEXT NOT NULL, `start_minute` INTEGER NOT NULL, `end_minute` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`schedule_version_id`) REFERENCES `work_schedule_versions`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Seven-column order inside one version and deleted_at value: weekday text, then start,
        // end, creation time and id. Weekdays come out in the text order of their raw values,
        // which need not match calendar order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_schedule_intervals_active_weekday` ON `work_schedule_intervals` (`schedule_version_id` ASC, `deleted_at` ASC, `weekday_raw_value` ASC, `start_minute` ASC, `end_minute` ASC, `created_at` ASC, `id` ASC)")
        // An override belongs to a schedule and is keyed by a TEXT local_date and a TEXT kind.
        // Several rows for the same date are not prevented here, because no unique index covers
        // the date.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule_day_overrides` (`id` TEXT NOT NULL, `work_schedule_id` TEXT NOT NULL, `local_date` TEXT NOT NULL, `kind_raw_value` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`work_schedule_id`) REFERENCES `work_schedules`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Within a schedule and deleted_at value, overrides sort by local_date as text, then
        // creation time and id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_day_overrides_active_date` ON `schedule_day_overrides` (`work_schedule_id` ASC, `deleted_at` ASC, `local_date` ASC, `created_at` ASC, `id` ASC)")
        // Intervals of a single day override. Like the weekly intervals they use start_minute and
        // end_minute integers, with no ordering check between the two.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `schedule_day_override_intervals` (`id` TEXT NOT NULL, `day_override_id` TEXT NOT NULL, `start_minute` INTEGER NOT NULL, `end_minute` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`day_override_id`) REFERENCES `schedule_day_overrides`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        // Orders one override's intervals by start, then end, with created_at and id breaking
        // ties.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_override_intervals_active_order` ON `schedule_day_override_intervals` (`day_override_id` ASC, `deleted_at` ASC, `start_minute` ASC, `end_minute` ASC, `created_at` ASC, `id` ASC)")
        // The outbox records which entity changed and how as plain text, with no foreign key. A
        // queued entry keeps its row even if the entity it names is deleted later.
        // in_flight_batch_id is nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox_entries` (`id` TEXT NOT NULL, `entity_type` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `op` TEXT NOT NULL, `enqueued_at` INTEGER NOT NULL, `in_flight_batch_id` TEXT, PRIMARY KEY(`id`))")
        // Covers lookups of one entity's queued entries together with their batch id. Finding
        // pending work for an entity stays inside the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_sync_outbox_entity_pending` ON `sync_outbox_entries` (`entity_type`, `entity_id`, `in_flight_batch_id`)")
        // Drain order: entries are grouped by in_flight_batch_id, with NULLs first, then taken in
        // enqueue order. Example: two entries enqueued at the same time with ids "w" and "x" come
        // out "w" then "x", so the order is repeatable.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_sync_outbox_drain_order` ON `sync_outbox_entries` (`in_flight_batch_id`, `enqueued_at`, `id`)")
        // Replica state has required account, device, phase and cursor columns. Only
        // active_push_batch_id may be null. The table has no secondary indices, so every lookup
        // other than by id scans it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_replica_states` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `phase` TEXT NOT NULL, `sync_cursor` TEXT NOT NULL, `cursor_updated_at` INTEGER NOT NULL, `active_push_batch_id` TEXT, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A frozen batch keeps its request body as a required BLOB together with the cursor it was
        // built against. Room maps a ByteArray field to BLOB.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_frozen_push_batches` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `base_cursor` TEXT NOT NULL, `canonical_request_body` BLOB NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Smallest table in the schema: a TEXT id, a required integer revision and an update time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_store_states` (`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Push lifecycle rows hold a phase and two required revision numbers. Three nullable
        // timestamps stay NULL until the matching step is recorded.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_push_lifecycles` (`id` TEXT NOT NULL, `phase` TEXT NOT NULL, `prepared_revision` INTEGER NOT NULL, `last_transition_revision` INTEGER NOT NULL, `network_may_have_started_at` INTEGER, `response_applied_at` INTEGER, `ack_completed_at` INTEGER, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A rejected change records its batch, its position inside that batch, the entity it
        // named, and a reason and message. All of these are required. resolved_at is the only
        // nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_rejected_changes` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `batch_id` TEXT NOT NULL, `change_index` INTEGER NOT NULL, `entity_type` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `reason` TEXT NOT NULL, `message` TEXT NOT NULL, `recorded_at` INTEGER NOT NULL, `resolved_at` INTEGER, PRIMARY KEY(`id`))")
        // Allows at most one row per batch and change index. Both columns are NOT NULL, so a
        // second insert of the same pair always hits the constraint unless the inserting statement
        // resolves the conflict itself.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `ux_sync_rejected_changes_batch_change` ON `sync_rejected_changes` (`batch_id`, `change_index`)")
        // Because NULL sorts first, rows with no resolved_at come at the head of this index in
        // recorded_at order, with id as the tie-breaker.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `idx_sync_rejected_changes_unresolved` ON `sync_rejected_changes` (`resolved_at`, `recorded_at`, `id`)")
        // Widest table, with 26 columns. Only id, account_id, device_id, phase,
        // last_transition_revision, the two received counts and the two timestamps are required.
        // The rest, including manifest_data stored as a BLOB, may be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_initial_binding_lifecycles` (`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `flow` TEXT, `phase` TEXT NOT NULL, `blocker` TEXT, `captured_store_revision` INTEGER, `last_transition_revision` INTEGER NOT NULL, `upload_session_id` TEXT, `upload_purpose` TEXT, `base_cursor` TEXT, `manifest_data` BLOB, `received_page_count` INTEGER NOT NULL, `received_record_count` INTEGER NOT NULL, `remote_state` TEXT, `remote_terminal_code` TEXT, `remote_result_cursor` TEXT, `remote_expires_at` INTEGER, `remote_terminal_at` INTEGER, `backup_completed_at` INTEGER, `destructive_confirmed_at` INTEGER, `network_may_have_started_at` INTEGER, `remote_terminal_persisted_at` INTEGER, `ack_completed_at` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room's bookkeeping table for the schema identity. It is not in dropAllTables or in the
        // tracked table lists, so it survives a destructive rebuild and never triggers observers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed row id keeps exactly one row. A repeated run overwrites
        // the stored identity instead of adding a second row. The string must equal the first
        // string passed to the delegate, or the next open fails the identity check.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '64d0dd703552c211120d44ae76fe8bbb')")
      }

      // Room calls this when it rebuilds the file destructively, before calling createAllTables
      // again. Dropping a table in SQLite also drops its indices, so no index statements are
      // needed. room_master_table is left in place, and the following INSERT OR REPLACE overwrites
      // its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `clients`")
        connection.execSQL("DROP TABLE IF EXISTS `appointments`")
        connection.execSQL("DROP TABLE IF EXISTS `client_ledger_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `expenses`")
        connection.execSQL("DROP TABLE IF EXISTS `client_packages`")
        connection.execSQL("DROP TABLE IF EXISTS `package_usages`")
        connection.execSQL("DROP TABLE IF EXISTS `services`")
        connection.execSQL("DROP TABLE IF EXISTS `appointment_service_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `calendar_blocks`")
        connection.execSQL("DROP TABLE IF EXISTS `work_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `work_schedule_versions`")
        connection.execSQL("DROP TABLE IF EXISTS `work_schedule_intervals`")
        connection.execSQL("DROP TABLE IF EXISTS `schedule_day_overrides`")
        connection.execSQL("DROP TABLE IF EXISTS `schedule_day_override_intervals`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_outbox_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_replica_states`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_frozen_push_batches`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_store_states`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_push_lifecycles`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_rejected_changes`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_initial_binding_lifecycles`")
      }

      // Runs after the tables are created. Nothing is seeded, so a new file starts with every
      // table empty except room_master_table.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs each time a connection is opened, after any creation or migration has finished.
      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite keeps this setting per connection and starts with it off. Without this statement,
        // the NO ACTION references declared above would not be checked at all, and orphan rows
        // could be written.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's change tracking on this connection so that observable queries over the 21
        // tracked tables are refreshed after writes.
        internalInitInvalidationTracker(connection)
      }

      // Runs before Room applies migrations.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes Room's full-text sync triggers before the migration steps run. None of the
        // tables in this schema are FTS tables.
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra runs after migrations. Checking the migrated schema is left to
      // onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room calls this after migrations to check that the file matches the schema above. Each
      // block builds the expected TableInfo for one table, reads the actual one from the file, and
      // compares the two. The first table that differs ends the method with a failed result, so
      // later tables are not checked and only that one appears in the error Room raises.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // A LinkedHashMap keeps the columns in declaration order, which makes the Expected dump in
        // the failure message readable. Each Column gives the name, declared type, NOT NULL flag,
        // primary-key position (1 for id, 0 for the rest), default value text and origin.
        val _columnsClients: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsClients.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("important_info", TableInfo.Column("important_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("birthday", TableInfo.Column("birthday", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("source", TableInfo.Column("source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClients.put("archived_at", TableInfo.Column("archived_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty set: clients declares no foreign keys. Because the comparison covers foreign keys,
        // a file whose clients table had gained one would fail validation.
        val _foreignKeysClients: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClients: MutableSet<TableInfo.Index> = mutableSetOf()
        // Column lists and directions must match the CREATE INDEX statements exactly. Adding,
        // removing or reordering an index column in createAllTables without changing it here, or
        // the other way round, makes validation fail.
        _indicesClients.add(TableInfo.Index("idx_clients_archived_name", false, listOf("archived_at", "name", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesClients.add(TableInfo.Index("idx_clients_name", false, listOf("name", "created_at", "id"), listOf("ASC", "ASC", "ASC")))
        val _infoClients: TableInfo = TableInfo("clients", _columnsClients, _foreignKeysClients, _indicesClients)
        val _existingClients: TableInfo = read(connection, "clients")
        // Compares the columns, foreign keys and indices as built above. Any difference, such as a
        // changed nullability, type, default or index column, counts as a mismatch.
        if (!_infoClients.equals(_existingClients)) {
          // The failure text names the table and its entity class and shows both descriptions.
          // Room puts this text into the exception thrown when validation fails.
          return RoomOpenDelegate.ValidationResult(false, """
              |clients(app.velvitix.core.database.entity.ClientEntity).
              | Expected:
              |${_infoClients}
              | Found:
              |${_existingClients}
              """.trimMargin())
        }
        val _columnsAppointments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAppointments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("client_id", TableInfo.Column("client_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("starts_at", TableInfo.Column("starts_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is the SQL text "60". It has to agree with DEFAULT 60 in the CREATE
        // statement, or a migrated file that lacks the default fails here.
        _columnsAppointments.put("duration_minutes", TableInfo.Column("duration_minutes", "INTEGER", true, 0, "60", TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("service_name", TableInfo.Column("service_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("price_minor", TableInfo.Column("price_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("planned_package_id", TableInfo.Column("planned_package_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("series_id", TableInfo.Column("series_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Text defaults are compared with their quotes included, so the expected value is
        // 'confirmed' in single quotes, exactly as it is written in the DDL.
        _columnsAppointments.put("status_raw_value", TableInfo.Column("status_raw_value", "TEXT", true, 0, "'confirmed'", TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppointments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the two actions, the local columns and the
        // referenced columns. Both actions are NO ACTION here, which matches the DDL.
        _foreignKeysAppointments.add(TableInfo.ForeignKey("clients", "NO ACTION", "NO ACTION", listOf("client_id"), listOf("id")))
        _foreignKeysAppointments.add(TableInfo.ForeignKey("client_packages", "NO ACTION", "NO ACTION", listOf("planned_package_id"), listOf("id")))
        val _indicesAppointments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAppointments.add(TableInfo.Index("idx_appointments_visible_start", false, listOf("deleted_at", "starts_at", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesAppointments.add(TableInfo.Index("idx_appointments_client_visible_start", false, listOf("client_id", "deleted_at", "starts_at", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        // The CREATE statement gives no direction for this index, and SQLite's default ascending
        // order is what read reports, so ASC is expected.
        _indicesAppointments.add(TableInfo.Index("idx_appointments_planned_package", false, listOf("planned_package_id"), listOf("ASC")))
        val _infoAppointments: TableInfo = TableInfo("appointments", _columnsAppointments, _foreignKeysAppointments, _indicesAppointments)
        val _existingAppointments: TableInfo = read(connection, "appointments")
        if (!_infoAppointments.equals(_existingAppointments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |appointments(app.velvitix.core.database.entity.AppointmentEntity).
              | Expected:
              |${_infoAppointments}
              | Found:
              |${_existingAppointments}
              """.trimMargin())
        }
        val _columnsClientLedgerEntries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsClientLedgerEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("client_id", TableInfo.Column("client_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("kind_raw_value", TableInfo.Column("kind_raw_value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("balance_delta_minor", TableInfo.Column("balance_delta_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Quoted default matching DEFAULT 'RUB' in the ledger CREATE statement. The expenses block
        // below repeats it.
        _columnsClientLedgerEntries.put("currency_code", TableInfo.Column("currency_code", "TEXT", true, 0, "'RUB'", TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("occurred_at", TableInfo.Column("occurred_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("appointment_id", TableInfo.Column("appointment_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("package_id", TableInfo.Column("package_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("reverses_entry_id", TableInfo.Column("reverses_entry_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("metadata_json", TableInfo.Column("metadata_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientLedgerEntries.put("voided_at", TableInfo.Column("voided_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClientLedgerEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysClientLedgerEntries.add(TableInfo.ForeignKey("clients", "NO ACTION", "NO ACTION", listOf("client_id"), listOf("id")))
        _foreignKeysClientLedgerEntries.add(TableInfo.ForeignKey("appointments", "NO ACTION", "NO ACTION", listOf("appointment_id"), listOf("id")))
        _foreignKeysClientLedgerEntries.add(TableInfo.ForeignKey("client_packages", "NO ACTION", "NO ACTION", listOf("package_id"), listOf("id")))
        // The self-referencing key from reverses_entry_id back to this table's own id is checked
        // like any other foreign key.
        _foreignKeysClientLedgerEntries.add(TableInfo.ForeignKey("client_ledger_entries", "NO ACTION", "NO ACTION", listOf("reverses_entry_id"), listOf("id")))
        val _indicesClientLedgerEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        // Directions are listed per column, in the same order as the column names. Here
        // occurred_at and created_at are DESC and id is ASC, matching the CREATE INDEX statement.
        _indicesClientLedgerEntries.add(TableInfo.Index("idx_ledger_client_recent", false, listOf("client_id", "occurred_at", "created_at", "id"), listOf("ASC", "DESC", "DESC", "ASC")))
        _indicesClientLedgerEntries.add(TableInfo.Index("idx_ledger_recent", false, listOf("occurred_at", "created_at", "id"), listOf("DESC", "DESC", "ASC")))
        _indicesClientLedgerEntries.add(TableInfo.Index("idx_ledger_appointment_order", false, listOf("appointment_id", "occurred_at", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesClientLedgerEntries.add(TableInfo.Index("idx_ledger_package_order", false, listOf("package_id", "occurred_at", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesClientLedgerEntries.add(TableInfo.Index("idx_ledger_reversal_target", false, listOf("reverses_entry_id", "voided_at"), listOf("ASC", "ASC")))
        val _infoClientLedgerEntries: TableInfo = TableInfo("client_ledger_entries", _columnsClientLedgerEntries, _foreignKeysClientLedgerEntries, _indicesClientLedgerEntries)
        val _existingClientLedgerEntries: TableInfo = read(connection, "client_ledger_entries")
        if (!_infoClientLedgerEntries.equals(_existingClientLedgerEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |client_ledger_entries(app.velvitix.core.database.entity.ClientLedgerEntryEntity).
              | Expected:
              |${_infoClientLedgerEntries}
              | Found:
              |${_existingClientLedgerEntries}
              """.trimMargin())
        }
        val _columnsExpenses: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsExpenses.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("amount_minor", TableInfo.Column("amount_minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("currency_code", TableInfo.Column("currency_code", "TEXT", true, 0, "'RUB'", TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("occurred_at", TableInfo.Column("occurred_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("replaces_expense_id", TableInfo.Column("replaces_expense_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenses.put("voided_at", TableInfo.Column("voided_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExpenses: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysExpenses.add(TableInfo.ForeignKey("expenses", "NO ACTION", "NO ACTION", listOf("replaces_expense_id"), listOf("id")))
        val _indicesExpenses: MutableSet<TableInfo.Index> = mutableSetOf()
        // The second argument marks this index as unique. The check therefore also catches a file
        // where the replacement index exists but lost its uniqueness.
        _indicesExpenses.add(TableInfo.Index("ux_expenses_replaces", true, listOf("replaces_expense_id"), listOf("ASC")))
        _indicesExpenses.add(TableInfo.Index("idx_expenses_recent", false, listOf("occurred_at", "created_at", "id"), listOf("DESC", "DESC", "ASC")))
        val _infoExpenses: TableInfo = TableInfo("expenses", _columnsExpenses, _foreignKeysExpenses, _indicesExpenses)
        val _existingExpenses: TableInfo = read(connection, "expenses")
        if (!_infoExpenses.equals(_existingExpenses)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |expenses(app.velvitix.core.database.entity.ExpenseEntity).
              | Expected:
              |${_infoExpenses}
              | Found:
              |${_existingExpenses}
              """.trimMargin())
        }
        val _columnsClientPackages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsClientPackages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("client_id", TableInfo.Column("client_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("total_units", TableInfo.Column("total_units", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("prior_used_units", TableInfo.Column("prior_used_units", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("reference_price_minor", TableInfo.Column("reference_price_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("purchased_at", TableInfo.Column("purchased_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("starts_at", TableInfo.Column("starts_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("expires_at", TableInfo.Column("expires_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("status_raw_value", TableInfo.Column("status_raw_value", "TEXT", true, 0, "'active'", TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClientPackages.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClientPackages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysClientPackages.add(TableInfo.ForeignKey("clients", "NO ACTION", "NO ACTION", listOf("client_id"), listOf("id")))
        val _indicesClientPackages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The mixed directions, with created_at descending and the other columns ascending, must
        // match the package index as declared.
        _indicesClientPackages.add(TableInfo.Index("idx_client_packages_client_recent", false, listOf("client_id", "created_at", "title", "id"), listOf("ASC", "DESC", "ASC", "ASC")))
        val _infoClientPackages: TableInfo = TableInfo("client_packages", _columnsClientPackages, _foreignKeysClientPackages, _indicesClientPackages)
        val _existingClientPackages: TableInfo = read(connection, "client_packages")
        if (!_infoClientPackages.equals(_existingClientPackages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |client_packages(app.velvitix.core.database.entity.ClientPackageEntity).
              | Expected:
              |${_infoClientPackages}
              | Found:
              |${_existingClientPackages}
              """.trimMargin())
        }
        val _columnsPackageUsages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPackageUsages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageUsages.put("package_id", TableInfo.Column("package_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageUsages.put("appointment_id", TableInfo.Column("appointment_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Expected default "1", matching the units default in the package_usages DDL.
        _columnsPackageUsages.put("units", TableInfo.Column("units", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageUsages.put("used_at", TableInfo.Column("used_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageUsages.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageUsages.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageUsages.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPackageUsages.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPackageUsages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPackageUsages.add(TableInfo.ForeignKey("client_packages", "NO ACTION", "NO ACTION", listOf("package_id"), listOf("id")))
        _foreignKeysPackageUsages.add(TableInfo.ForeignKey("appointments", "NO ACTION", "NO ACTION", listOf("appointment_id"), listOf("id")))
        val _indicesPackageUsages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both columns are expected as ASC even though the CREATE statement gives no directions,
        // because ascending is SQLite's default.
        _indicesPackageUsages.add(TableInfo.Index("idx_package_usages_appointment_active", false, listOf("appointment_id", "deleted_at"), listOf("ASC", "ASC")))
        _indicesPackageUsages.add(TableInfo.Index("idx_package_usages_package_recent", false, listOf("package_id", "deleted_at", "used_at", "created_at", "id"), listOf("ASC", "ASC", "DESC", "DESC", "ASC")))
        val _infoPackageUsages: TableInfo = TableInfo("package_usages", _columnsPackageUsages, _foreignKeysPackageUsages, _indicesPackageUsages)
        val _existingPackageUsages: TableInfo = read(connection, "package_usages")
        if (!_infoPackageUsages.equals(_existingPackageUsages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |package_usages(app.velvitix.core.database.entity.PackageUsageEntity).
              | Expected:
              |${_infoPackageUsages}
              | Found:
              |${_existingPackageUsages}
              """.trimMargin())
        }
        val _columnsServices: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsServices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServices.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServices.put("default_duration_minutes", TableInfo.Column("default_duration_minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServices.put("default_price_minor", TableInfo.Column("default_price_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServices.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServices.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServices.put("archived_at", TableInfo.Column("archived_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServices: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServices.add(TableInfo.Index("idx_services_archived_title", false, listOf("archived_at", "title", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesServices.add(TableInfo.Index("idx_services_title", false, listOf("title", "created_at", "id"), listOf("ASC", "ASC", "ASC")))
        val _infoServices: TableInfo = TableInfo("services", _columnsServices, _foreignKeysServices, _indicesServices)
        val _existingServices: TableInfo = read(connection, "services")
        if (!_infoServices.equals(_existingServices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |services(app.velvitix.core.database.entity.ServiceEntity).
              | Expected:
              |${_infoServices}
              | Found:
              |${_existingServices}
              """.trimMargin())
        }
        val _columnsAppointmentServiceLines: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAppointmentServiceLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointmentServiceLines.put("appointment_id", TableInfo.Column("appointment_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointmentServiceLines.put("service_id", TableInfo.Column("service_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointmentServiceLines.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointmentServiceLines.put("duration_minutes", TableInfo.Column("duration_minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointmentServiceLines.put("price_minor", TableInfo.Column("price_minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // sort_index is a required integer. Ordering lines within an appointment relies on it
        // through the index listed below.
        _columnsAppointmentServiceLines.put("sort_index", TableInfo.Column("sort_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointmentServiceLines.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointmentServiceLines.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppointmentServiceLines: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAppointmentServiceLines.add(TableInfo.ForeignKey("appointments", "NO ACTION", "NO ACTION", listOf("appointment_id"), listOf("id")))
        _foreignKeysAppointmentServiceLines.add(TableInfo.ForeignKey("services", "NO ACTION", "NO ACTION", listOf("service_id"), listOf("id")))
        val _indicesAppointmentServiceLines: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAppointmentServiceLines.add(TableInfo.Index("idx_service_lines_appointment_order", false, listOf("appointment_id", "sort_index", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesAppointmentServiceLines.add(TableInfo.Index("idx_service_lines_service", false, listOf("service_id"), listOf("ASC")))
        val _infoAppointmentServiceLines: TableInfo = TableInfo("appointment_service_lines", _columnsAppointmentServiceLines, _foreignKeysAppointmentServiceLines, _indicesAppointmentServiceLines)
        val _existingAppointmentServiceLines: TableInfo = read(connection, "appointment_service_lines")
        if (!_infoAppointmentServiceLines.equals(_existingAppointmentServiceLines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |appointment_service_lines(app.velvitix.core.database.entity.AppointmentServiceLineEntity).
              | Expected:
              |${_infoAppointmentServiceLines}
              | Found:
              |${_existingAppointmentServiceLines}
              """.trimMargin())
        }
        val _columnsCalendarBlocks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCalendarBlocks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("starts_at", TableInfo.Column("starts_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("ends_at", TableInfo.Column("ends_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // is_all_day is expected as an INTEGER NOT NULL column with no default, so every insert
        // must supply it.
        _columnsCalendarBlocks.put("is_all_day", TableInfo.Column("is_all_day", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("time_zone_identifier", TableInfo.Column("time_zone_identifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalendarBlocks.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalendarBlocks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCalendarBlocks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCalendarBlocks.add(TableInfo.Index("idx_calendar_blocks_active_interval", false, listOf("deleted_at", "starts_at", "ends_at", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoCalendarBlocks: TableInfo = TableInfo("calendar_blocks", _columnsCalendarBlocks, _foreignKeysCalendarBlocks, _indicesCalendarBlocks)
        val _existingCalendarBlocks: TableInfo = read(connection, "calendar_blocks")
        if (!_infoCalendarBlocks.equals(_existingCalendarBlocks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |calendar_blocks(app.velvitix.core.database.entity.CalendarBlockEntity).
              | Expected:
              |${_infoCalendarBlocks}
              | Found:
              |${_existingCalendarBlocks}
              """.trimMargin())
        }
        val _columnsWorkSchedules: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWorkSchedules.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkSchedules.put("time_zone_identifier", TableInfo.Column("time_zone_identifier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkSchedules.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkSchedules.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkSchedules.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkSchedules.add(TableInfo.Index("idx_work_schedules_active_order", false, listOf("deleted_at", "created_at", "id"), listOf("ASC", "ASC", "ASC")))
        val _infoWorkSchedules: TableInfo = TableInfo("work_schedules", _columnsWorkSchedules, _foreignKeysWorkSchedules, _indicesWorkSchedules)
        val _existingWorkSchedules: TableInfo = read(connection, "work_schedules")
        if (!_infoWorkSchedules.equals(_existingWorkSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |work_schedules(app.velvitix.core.database.entity.WorkScheduleEntity).
              | Expected:
              |${_infoWorkSchedules}
              | Found:
              |${_existingWorkSchedules}
              """.trimMargin())
        }
        val _columnsWorkScheduleVersions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWorkScheduleVersions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleVersions.put("work_schedule_id", TableInfo.Column("work_schedule_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The effective date is checked as a TEXT column. Changing its storage type would need a
        // migration and a matching change here.
        _columnsWorkScheduleVersions.put("effective_from_local_date", TableInfo.Column("effective_from_local_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleVersions.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleVersions.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleVersions.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkScheduleVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorkScheduleVersions.add(TableInfo.ForeignKey("work_schedules", "NO ACTION", "NO ACTION", listOf("work_schedule_id"), listOf("id")))
        val _indicesWorkScheduleVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkScheduleVersions.add(TableInfo.Index("idx_schedule_versions_active_effective", false, listOf("work_schedule_id", "deleted_at", "effective_from_local_date", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoWorkScheduleVersions: TableInfo = TableInfo("work_schedule_versions", _columnsWorkScheduleVersions, _foreignKeysWorkScheduleVersions, _indicesWorkScheduleVersions)
        val _existingWorkScheduleVersions: TableInfo = read(connection, "work_schedule_versions")
        if (!_infoWorkScheduleVersions.equals(_existingWorkScheduleVersions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |work_schedule_versions(app.velvitix.core.database.entity.WorkScheduleVersionEntity).
              | Expected:
              |${_infoWorkScheduleVersions}
              | Found:
              |${_existingWorkScheduleVersions}
              """.trimMargin())
        }
        val _columnsWorkScheduleIntervals: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsWorkScheduleIntervals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleIntervals.put("schedule_version_id", TableInfo.Column("schedule_version_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleIntervals.put("weekday_raw_value", TableInfo.Column("weekday_raw_value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleIntervals.put("start_minute", TableInfo.Column("start_minute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleIntervals.put("end_minute", TableInfo.Column("end_minute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleIntervals.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleIntervals.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkScheduleIntervals.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkScheduleIntervals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorkScheduleIntervals.add(TableInfo.ForeignKey("work_schedule_versions", "NO ACTION", "NO ACTION", listOf("schedule_version_id"), listOf("id")))
        val _indicesWorkScheduleIntervals: MutableSet<TableInfo.Index> = mutableSetOf()
        // Seven columns, all ascending, in the same order as the DDL. Any reordering in either
        // place fails the comparison.
        _indicesWorkScheduleIntervals.add(TableInfo.Index("idx_schedule_intervals_active_weekday", false, listOf("schedule_version_id", "deleted_at", "weekday_raw_value", "start_minute", "end_minute", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoWorkScheduleIntervals: TableInfo = TableInfo("work_schedule_intervals", _columnsWorkScheduleIntervals, _foreignKeysWorkScheduleIntervals, _indicesWorkScheduleIntervals)
        val _existingWorkScheduleIntervals: TableInfo = read(connection, "work_schedule_intervals")
        if (!_infoWorkScheduleIntervals.equals(_existingWorkScheduleIntervals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |work_schedule_intervals(app.velvitix.core.database.entity.WorkScheduleIntervalEntity).
              | Expected:
              |${_infoWorkScheduleIntervals}
              | Found:
              |${_existingWorkScheduleIntervals}
              """.trimMargin())
        }
        val _columnsScheduleDayOverrides: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsScheduleDayOverrides.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrides.put("work_schedule_id", TableInfo.Column("work_schedule_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrides.put("local_date", TableInfo.Column("local_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrides.put("kind_raw_value", TableInfo.Column("kind_raw_value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrides.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrides.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrides.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScheduleDayOverrides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysScheduleDayOverrides.add(TableInfo.ForeignKey("work_schedules", "NO ACTION", "NO ACTION", listOf("work_schedule_id"), listOf("id")))
        val _indicesScheduleDayOverrides: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesScheduleDayOverrides.add(TableInfo.Index("idx_day_overrides_active_date", false, listOf("work_schedule_id", "deleted_at", "local_date", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoScheduleDayOverrides: TableInfo = TableInfo("schedule_day_overrides", _columnsScheduleDayOverrides, _foreignKeysScheduleDayOverrides, _indicesScheduleDayOverrides)
        val _existingScheduleDayOverrides: TableInfo = read(connection, "schedule_day_overrides")
        if (!_infoScheduleDayOverrides.equals(_existingScheduleDayOverrides)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |schedule_day_overrides(app.velvitix.core.database.entity.ScheduleDayOverrideEntity).
              | Expected:
              |${_infoScheduleDayOverrides}
              | Found:
              |${_existingScheduleDayOverrides}
              """.trimMargin())
        }
        val _columnsScheduleDayOverrideIntervals: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsScheduleDayOverrideIntervals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrideIntervals.put("day_override_id", TableInfo.Column("day_override_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrideIntervals.put("start_minute", TableInfo.Column("start_minute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrideIntervals.put("end_minute", TableInfo.Column("end_minute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrideIntervals.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrideIntervals.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScheduleDayOverrideIntervals.put("deleted_at", TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScheduleDayOverrideIntervals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysScheduleDayOverrideIntervals.add(TableInfo.ForeignKey("schedule_day_overrides", "NO ACTION", "NO ACTION", listOf("day_override_id"), listOf("id")))
        val _indicesScheduleDayOverrideIntervals: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesScheduleDayOverrideIntervals.add(TableInfo.Index("idx_override_intervals_active_order", false, listOf("day_override_id", "deleted_at", "start_minute", "end_minute", "created_at", "id"), listOf("ASC", "ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoScheduleDayOverrideIntervals: TableInfo = TableInfo("schedule_day_override_intervals", _columnsScheduleDayOverrideIntervals, _foreignKeysScheduleDayOverrideIntervals, _indicesScheduleDayOverrideIntervals)
        val _existingScheduleDayOverrideIntervals: TableInfo = read(connection, "schedule_day_override_intervals")
        if (!_infoScheduleDayOverrideIntervals.equals(_existingScheduleDayOverrideIntervals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |schedule_day_override_intervals(app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity).
              | Expected:
              |${_infoScheduleDayOverrideIntervals}
              | Found:
              |${_existingScheduleDayOverrideIntervals}
              """.trimMargin())
        }
        val _columnsSyncOutboxEntries: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncOutboxEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxEntries.put("entity_type", TableInfo.Column("entity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxEntries.put("entity_id", TableInfo.Column("entity_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxEntries.put("op", TableInfo.Column("op", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxEntries.put("enqueued_at", TableInfo.Column("enqueued_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // in_flight_batch_id is the only nullable outbox column. The other five are required.
        _columnsSyncOutboxEntries.put("in_flight_batch_id", TableInfo.Column("in_flight_batch_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncOutboxEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncOutboxEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        // The outbox index column lists carry no directions in the DDL, so every column is
        // expected as ASC.
        _indicesSyncOutboxEntries.add(TableInfo.Index("idx_sync_outbox_entity_pending", false, listOf("entity_type", "entity_id", "in_flight_batch_id"), listOf("ASC", "ASC", "ASC")))
        _indicesSyncOutboxEntries.add(TableInfo.Index("idx_sync_outbox_drain_order", false, listOf("in_flight_batch_id", "enqueued_at", "id"), listOf("ASC", "ASC", "ASC")))
        val _infoSyncOutboxEntries: TableInfo = TableInfo("sync_outbox_entries", _columnsSyncOutboxEntries, _foreignKeysSyncOutboxEntries, _indicesSyncOutboxEntries)
        val _existingSyncOutboxEntries: TableInfo = read(connection, "sync_outbox_entries")
        if (!_infoSyncOutboxEntries.equals(_existingSyncOutboxEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_outbox_entries(app.velvitix.core.database.entity.SyncOutboxEntryEntity).
              | Expected:
              |${_infoSyncOutboxEntries}
              | Found:
              |${_existingSyncOutboxEntries}
              """.trimMargin())
        }
        val _columnsSyncReplicaStates: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncReplicaStates.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncReplicaStates.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncReplicaStates.put("device_id", TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncReplicaStates.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncReplicaStates.put("sync_cursor", TableInfo.Column("sync_cursor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncReplicaStates.put("cursor_updated_at", TableInfo.Column("cursor_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncReplicaStates.put("active_push_batch_id", TableInfo.Column("active_push_batch_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncReplicaStates.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncReplicaStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // An empty index set means the file must have no secondary indices on this table. An index
        // added by hand or by a stray migration makes validation fail.
        val _indicesSyncReplicaStates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncReplicaStates: TableInfo = TableInfo("sync_replica_states", _columnsSyncReplicaStates, _foreignKeysSyncReplicaStates, _indicesSyncReplicaStates)
        val _existingSyncReplicaStates: TableInfo = read(connection, "sync_replica_states")
        if (!_infoSyncReplicaStates.equals(_existingSyncReplicaStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_replica_states(app.velvitix.core.database.entity.SyncReplicaStateEntity).
              | Expected:
              |${_infoSyncReplicaStates}
              | Found:
              |${_existingSyncReplicaStates}
              """.trimMargin())
        }
        val _columnsSyncFrozenPushBatches: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncFrozenPushBatches.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFrozenPushBatches.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFrozenPushBatches.put("device_id", TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFrozenPushBatches.put("base_cursor", TableInfo.Column("base_cursor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The request body is expected as a BLOB NOT NULL column.
        _columnsSyncFrozenPushBatches.put("canonical_request_body", TableInfo.Column("canonical_request_body", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFrozenPushBatches.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncFrozenPushBatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncFrozenPushBatches: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncFrozenPushBatches: TableInfo = TableInfo("sync_frozen_push_batches", _columnsSyncFrozenPushBatches, _foreignKeysSyncFrozenPushBatches, _indicesSyncFrozenPushBatches)
        val _existingSyncFrozenPushBatches: TableInfo = read(connection, "sync_frozen_push_batches")
        if (!_infoSyncFrozenPushBatches.equals(_existingSyncFrozenPushBatches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_frozen_push_batches(app.velvitix.core.database.entity.SyncFrozenPushBatchEntity).
              | Expected:
              |${_infoSyncFrozenPushBatches}
              | Found:
              |${_existingSyncFrozenPushBatches}
              """.trimMargin())
        }
        val _columnsSyncStoreStates: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncStoreStates.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncStoreStates.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncStoreStates.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncStoreStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncStoreStates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncStoreStates: TableInfo = TableInfo("sync_store_states", _columnsSyncStoreStates, _foreignKeysSyncStoreStates, _indicesSyncStoreStates)
        val _existingSyncStoreStates: TableInfo = read(connection, "sync_store_states")
        if (!_infoSyncStoreStates.equals(_existingSyncStoreStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_store_states(app.velvitix.core.database.entity.SyncStoreStateEntity).
              | Expected:
              |${_infoSyncStoreStates}
              | Found:
              |${_existingSyncStoreStates}
              """.trimMargin())
        }
        val _columnsSyncPushLifecycles: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncPushLifecycles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPushLifecycles.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPushLifecycles.put("prepared_revision", TableInfo.Column("prepared_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPushLifecycles.put("last_transition_revision", TableInfo.Column("last_transition_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPushLifecycles.put("network_may_have_started_at", TableInfo.Column("network_may_have_started_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPushLifecycles.put("response_applied_at", TableInfo.Column("response_applied_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPushLifecycles.put("ack_completed_at", TableInfo.Column("ack_completed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPushLifecycles.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncPushLifecycles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncPushLifecycles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncPushLifecycles: TableInfo = TableInfo("sync_push_lifecycles", _columnsSyncPushLifecycles, _foreignKeysSyncPushLifecycles, _indicesSyncPushLifecycles)
        val _existingSyncPushLifecycles: TableInfo = read(connection, "sync_push_lifecycles")
        if (!_infoSyncPushLifecycles.equals(_existingSyncPushLifecycles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_push_lifecycles(app.velvitix.core.database.entity.SyncPushLifecycleEntity).
              | Expected:
              |${_infoSyncPushLifecycles}
              | Found:
              |${_existingSyncPushLifecycles}
              """.trimMargin())
        }
        val _columnsSyncRejectedChanges: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncRejectedChanges.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("device_id", TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("batch_id", TableInfo.Column("batch_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("change_index", TableInfo.Column("change_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("entity_type", TableInfo.Column("entity_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("entity_id", TableInfo.Column("entity_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("recorded_at", TableInfo.Column("recorded_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncRejectedChanges.put("resolved_at", TableInfo.Column("resolved_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncRejectedChanges: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncRejectedChanges: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique flag set, so validation also checks that the batch-and-index pair stays unique.
        _indicesSyncRejectedChanges.add(TableInfo.Index("ux_sync_rejected_changes_batch_change", true, listOf("batch_id", "change_index"), listOf("ASC", "ASC")))
        _indicesSyncRejectedChanges.add(TableInfo.Index("idx_sync_rejected_changes_unresolved", false, listOf("resolved_at", "recorded_at", "id"), listOf("ASC", "ASC", "ASC")))
        val _infoSyncRejectedChanges: TableInfo = TableInfo("sync_rejected_changes", _columnsSyncRejectedChanges, _foreignKeysSyncRejectedChanges, _indicesSyncRejectedChanges)
        val _existingSyncRejectedChanges: TableInfo = read(connection, "sync_rejected_changes")
        if (!_infoSyncRejectedChanges.equals(_existingSyncRejectedChanges)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_rejected_changes(app.velvitix.core.database.entity.SyncRejectedChangeEntity).
              | Expected:
              |${_infoSyncRejectedChanges}
              | Found:
              |${_existingSyncRejectedChanges}
              """.trimMargin())
        }
        val _columnsSyncInitialBindingLifecycles: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSyncInitialBindingLifecycles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("device_id", TableInfo.Column("device_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("flow", TableInfo.Column("flow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("blocker", TableInfo.Column("blocker", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("captured_store_revision", TableInfo.Column("captured_store_revision", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("last_transition_revision", TableInfo.Column("last_transition_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("upload_session_id", TableInfo.Column("upload_session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("upload_purpose", TableInfo.Column("upload_purpose", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("base_cursor", TableInfo.Column("base_cursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // manifest_data is the only BLOB in this table and may be null.
        _columnsSyncInitialBindingLifecycles.put("manifest_data", TableInfo.Column("manifest_data", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("received_page_count", TableInfo.Column("received_page_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("received_record_count", TableInfo.Column("received_record_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("remote_state", TableInfo.Column("remote_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("remote_terminal_code", TableInfo.Column("remote_terminal_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("remote_result_cursor", TableInfo.Column("remote_result_cursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("remote_expires_at", TableInfo.Column("remote_expires_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("remote_terminal_at", TableInfo.Column("remote_terminal_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("backup_completed_at", TableInfo.Column("backup_completed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("destructive_confirmed_at", TableInfo.Column("destructive_confirmed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("network_may_have_started_at", TableInfo.Column("network_may_have_started_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("remote_terminal_persisted_at", TableInfo.Column("remote_terminal_persisted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("ack_completed_at", TableInfo.Column("ack_completed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInitialBindingLifecycles.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInitialBindingLifecycles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncInitialBindingLifecycles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncInitialBindingLifecycles: TableInfo = TableInfo("sync_initial_binding_lifecycles", _columnsSyncInitialBindingLifecycles, _foreignKeysSyncInitialBindingLifecycles, _indicesSyncInitialBindingLifecycles)
        val _existingSyncInitialBindingLifecycles: TableInfo = read(connection, "sync_initial_binding_lifecycles")
        if (!_infoSyncInitialBindingLifecycles.equals(_existingSyncInitialBindingLifecycles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sync_initial_binding_lifecycles(app.velvitix.core.database.entity.SyncInitialBindingLifecycleEntity).
              | Expected:
              |${_infoSyncInitialBindingLifecycles}
              | Found:
              |${_existingSyncInitialBindingLifecycles}
              """.trimMargin())
        }
        // Reached only when all 21 tables matched their expected descriptions. The null message
        // means there is nothing to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // The delegate is created fresh on each call. Its methods hold no state between calls except
    // what they read from the connection.
    return _openDelegate
  }

  /**
   * Room calls this once to build the tracker that observable queries rely on. Only the table
   * names passed here are watched, so a new table must be added to this list or queries over it
   * will not refresh after writes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty map: the schema has no FTS tables whose shadow tables would need to be mapped onto a
    // content table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty map: no database views are declared, so no view has to be expanded into the tables it
    // reads.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "clients", "appointments", "client_ledger_entries", "expenses", "client_packages", "package_usages", "services", "appointment_service_lines", "calendar_blocks", "work_schedules", "work_schedule_versions", "work_schedule_intervals", "schedule_day_overrides", "schedule_day_override_intervals", "sync_outbox_entries", "sync_replica_states", "sync_frozen_push_batches", "sync_store_states", "sync_push_lifecycles", "sync_rejected_changes", "sync_initial_binding_lifecycles")
  }

  /**
   * Deletes every row from the 21 listed tables while keeping the schema and room_master_table.
   * Room rejects this call on the main thread, so callers must run it on a background thread.
   */
  public override fun clearAllTables() {
    // The true flag tells Room that the schema has foreign keys, so it defers their checks until
    // the transaction commits. The delete order therefore does not have to put child tables before
    // their parents. For example, appointment_service_lines comes after appointments in this list.
    super.performClear(true, "client_ledger_entries", "package_usages", "appointments", "client_packages", "clients", "expenses", "appointment_service_lines", "services", "calendar_blocks", "work_schedule_versions", "work_schedules", "work_schedule_intervals", "schedule_day_override_intervals", "schedule_day_overrides", "sync_outbox_entries", "sync_replica_states", "sync_frozen_push_batches", "sync_store_states", "sync_push_lifecycles", "sync_rejected_changes", "sync_initial_binding_lifecycles")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs. Room uses this map
   * to check that converters supplied to the builder cover every DAO that requires one.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // A few implementations expose the list as a property and the rest through a getter function.
    // Both forms yield the same kind of list.
    _typeConvertersMap.put(BackupExportDao::class, BackupExportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BackupRestoreDao::class, BackupRestoreDao_Impl.requiredConverters)
    _typeConvertersMap.put(ClientDao::class, ClientDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppointmentDao::class, AppointmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClientLedgerEntryDao::class, ClientLedgerEntryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExpenseDao::class, ExpenseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ClientPackageDao::class, ClientPackageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PackageUsageDao::class, PackageUsageDao_Impl.requiredConverters)
    _typeConvertersMap.put(ServiceDao::class, ServiceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppointmentServiceLineDao::class, AppointmentServiceLineDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CalendarBlockDao::class, CalendarBlockDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WorkScheduleDao::class, WorkScheduleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WorkScheduleVersionDao::class, WorkScheduleVersionDao_Impl.requiredConverters)
    _typeConvertersMap.put(WorkScheduleIntervalDao::class, WorkScheduleIntervalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScheduleDayOverrideDao::class, ScheduleDayOverrideDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScheduleDayOverrideIntervalDao::class, ScheduleDayOverrideIntervalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncOutboxDao::class, SyncOutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncReplicaStateDao::class, SyncReplicaStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncFrozenPushBatchDao::class, SyncFrozenPushBatchDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncStoreStateDao::class, SyncStoreStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncPushLifecycleDao::class, SyncPushLifecycleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncRejectedChangeDao::class, SyncRejectedChangeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncInitialBindingLifecycleDao::class, SyncInitialBindingLifecycleDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so Room has no spec instances to check for or create.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list: this class provides no automatic migrations. Moving an older file up to
   * version 6 depends on migrations or a destructive fallback set up on the builder.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built object. The first call creates it, and every later call on this
   * database returns the same instance.
   */
  public override fun backupExportDao(): BackupExportDao = _backupExportDao.value

  public override fun backupRestoreDao(): BackupRestoreDao = _backupRestoreDao.value

  public override fun clientDao(): ClientDao = _clientDao.value

  public override fun appointmentDao(): AppointmentDao = _appointmentDao.value

  public override fun clientLedgerEntryDao(): ClientLedgerEntryDao = _clientLedgerEntryDao.value

  public override fun expenseDao(): ExpenseDao = _expenseDao.value

  public override fun clientPackageDao(): ClientPackageDao = _clientPackageDao.value

  public override fun packageUsageDao(): PackageUsageDao = _packageUsageDao.value

  public override fun serviceDao(): ServiceDao = _serviceDao.value

  /**
   * Same lazy pattern. The expression only continues on the next line.
   */
  public override fun appointmentServiceLineDao(): AppointmentServiceLineDao =
      _appointmentServiceLineDao.value

  public override fun calendarBlockDao(): CalendarBlockDao = _calendarBlockDao.value

  public override fun workScheduleDao(): WorkScheduleDao = _workScheduleDao.value

  public override fun workScheduleVersionDao(): WorkScheduleVersionDao = _workScheduleVersionDao.value

  public override fun workScheduleIntervalDao(): WorkScheduleIntervalDao = _workScheduleIntervalDao.value

  public override fun scheduleDayOverrideDao(): ScheduleDayOverrideDao = _scheduleDayOverrideDao.value

  public override fun scheduleDayOverrideIntervalDao(): ScheduleDayOverrideIntervalDao =
      _scheduleDayOverrideIntervalDao.value

  /**
   * The sync accessors follow the same rule: one instance per database object, created on first
   * use.
   */
  public override fun syncOutboxDao(): SyncOutboxDao = _syncOutboxDao.value

  public override fun syncReplicaStateDao(): SyncReplicaStateDao = _syncReplicaStateDao.value

  public override fun syncFrozenPushBatchDao(): SyncFrozenPushBatchDao = _syncFrozenPushBatchDao.value

  public override fun syncStoreStateDao(): SyncStoreStateDao = _syncStoreStateDao.value

  public override fun syncPushLifecycleDao(): SyncPushLifecycleDao = _syncPushLifecycleDao.value

  public override fun syncRejectedChangeDao(): SyncRejectedChangeDao = _syncRejectedChangeDao.value

  /**
   * The last accessor also returns its shared lazy instance, so repeated calls do not build new
   * objects.
   */
  public override fun syncInitialBindingLifecycleDao(): SyncInitialBindingLifecycleDao =
      _syncInitialBindingLifecycleDao.value
}
