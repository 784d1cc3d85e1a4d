/*
 * Defines the Room migration steps that take the schema from version 1 to version 6, and all
 * returns them in chain order. Each step runs raw SQL on SupportSQLiteDatabase. The first adds
 * calendar blocks and a work schedule hierarchy. The second adds soft deletion to package usages,
 * adds the sync outbox and then rewrites stored package day timestamps. The third adds sync state
 * tables and renames outbox delete ops, and the last two each add one nullable column. Only the 2
 * to 3 step depends on a time zone, so it is built by a function that takes zoneId, while the
 * others are fixed values.
 */
package app.velvitix.core.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.time.ZoneId

/**
 * Room applies these steps one after another, so each step assumes the exact schema left by the
 * step before it.
 */
object VelvitixMigrations {
    /**
     * Builds the schedule model in three levels: a schedule has effective-dated versions, each
     * version has weekday intervals, and a schedule can have per-date overrides with their own
     * intervals.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Ids are TEXT and instants are INTEGER, the same forms RoomTypeConverters produces.
            // IF NOT EXISTS leaves an already existing table or index as it is.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `calendar_blocks` (
                    `id` TEXT NOT NULL,
                    `title` TEXT NOT NULL,
                    `note` TEXT,
                    `starts_at` INTEGER NOT NULL,
                    `ends_at` INTEGER NOT NULL,
                    `is_all_day` INTEGER NOT NULL,
                    `time_zone_identifier` TEXT NOT NULL,
                    `created_at` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    `deleted_at` INTEGER,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            // deleted_at leads the index so a lookup on deleted_at can then range over starts_at.
            // created_at and id follow as tie-breakers that give a stable order.
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS `idx_calendar_blocks_active_interval`
                ON `calendar_blocks` (`deleted_at`, `starts_at`, `ends_at`, `created_at`, `id`)
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `work_schedules` (
                    `id` TEXT NOT NULL,
                    `time_zone_identifier` TEXT NOT NULL,
                    `created_at` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    `deleted_at` INTEGER,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS `idx_work_schedules_active_order`
                ON `work_schedules` (`deleted_at`, `created_at`, `id`)
                """.trimIndent(),
            )
            // With NO ACTION nothing cascades, so deleting a schedule never removes its versions.
            // SQLite checks these keys only when foreign key enforcement is on for the connection.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `work_schedule_versions` (
                    `id` TEXT NOT NULL,
                    `work_schedule_id` TEXT NOT NULL,
                    `effective_from_local_date` TEXT NOT NULL,
                    `created_at` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    `deleted_at` INTEGER,
                    PRIMARY KEY(`id`),
                    FOREIGN KEY(`work_schedule_id`) REFERENCES `work_schedules`(`id`)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS `idx_schedule_versions_active_effective`
                ON `work_schedule_versions` (
                    `work_schedule_id`,
                    `deleted_at`,
                    `effective_from_local_date`,
                    `created_at`,
                    `id`
                )
                """.trimIndent(),
            )
            // Intervals reference a schedule version, not the schedule, so each effective date
            // carries its own weekly intervals. Minutes are plain integers, and the weekday is
            // stored as its raw text value.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `work_schedule_intervals` (
                    `id` TEXT NOT NULL,
                    `schedule_version_id` TEXT NOT NULL,
                    `weekday_raw_value` TEXT NOT NULL,
                    `start_minute` INTEGER NOT NULL,
                    `end_minute` INTEGER NOT NULL,
                    `created_at` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    `deleted_at` INTEGER,
                    PRIMARY KEY(`id`),
                    FOREIGN KEY(`schedule_version_id`) REFERENCES `work_schedule_versions`(`id`)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent(),
            )
            // The column order lets one version's active intervals for a weekday be read already
            // sorted by start and end minute.
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS `idx_schedule_intervals_active_weekday`
                ON `work_schedule_intervals` (
                    `schedule_version_id`,
                    `deleted_at`,
                    `weekday_raw_value`,
                    `start_minute`,
                    `end_minute`,
                    `created_at`,
                    `id`
                )
                """.trimIndent(),
            )
            // local_date is TEXT, the same form as effective_from_local_date, so the dates compare
            // as strings rather than as instants.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `schedule_day_overrides` (
                    `id` TEXT NOT NULL,
                    `work_schedule_id` TEXT NOT NULL,
                    `local_date` TEXT NOT NULL,
                    `kind_raw_value` TEXT NOT NULL,
                    `created_at` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    `deleted_at` INTEGER,
                    PRIMARY KEY(`id`),
                    FOREIGN KEY(`work_schedule_id`) REFERENCES `work_schedules`(`id`)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS `idx_day_overrides_active_date`
                ON `schedule_day_overrides` (
                    `work_schedule_id`,
                    `deleted_at`,
                    `local_date`,
                    `created_at`,
                    `id`
                )
                """.trimIndent(),
            )
            // Override intervals carry no weekday because their parent override already fixes the
            // date.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `schedule_day_override_intervals` (
                    `id` TEXT NOT NULL,
                    `day_override_id` TEXT NOT NULL,
                    `start_minute` INTEGER NOT NULL,
                    `end_minute` INTEGER NOT NULL,
                    `created_at` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    `deleted_at` INTEGER,
                    PRIMARY KEY(`id`),
                    FOREIGN KEY(`day_override_id`) REFERENCES `schedule_day_overrides`(`id`)
                        ON UPDATE NO ACTION ON DELETE NO ACTION
                )
                """.trimIndent(),
            )
            // This index has the same layout as the weekday interval index: parent id, then
            // deleted_at, then minutes and tie-breakers.
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS `idx_override_intervals_active_order`
                ON `schedule_day_override_intervals` (
                    `day_override_id`,
                    `deleted_at`,
                    `start_minute`,
                    `end_minute`,
                    `created_at`,
                    `id`
                )
                """.trimIndent(),
            )
        }
    }

    /**
     * Returns a new Migration object each time it is called, with zoneId captured for the day
     * normalization run at the end of migrate.
     */
    fun migration2To3(zoneId: ZoneId): Migration =
        object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ADD COLUMN gives every existing usage a NULL deleted_at, so all current usages
                // stay active.
                db.execSQL("ALTER TABLE `package_usages` ADD COLUMN `deleted_at` INTEGER")
                // The index that replaces it is not unique, so several usage rows, such as a
                // deleted one and an active one, may share an appointment_id.
                db.execSQL("DROP INDEX IF EXISTS `ux_package_usages_appointment`")
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS `idx_package_usages_appointment_active`
                    ON `package_usages` (`appointment_id`, `deleted_at`)
                    """.trimIndent(),
                )
                // The index is dropped before it is created again because IF NOT EXISTS would keep
                // an older definition with the same name. The new definition puts deleted_at after
                // package_id and lists the most recent usages first.
                db.execSQL("DROP INDEX IF EXISTS `idx_package_usages_package_recent`")
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS `idx_package_usages_package_recent`
                    ON `package_usages` (
                        `package_id` ASC,
                        `deleted_at` ASC,
                        `used_at` DESC,
                        `created_at` DESC,
                        `id` ASC
                    )
                    """.trimIndent(),
                )
                // Creates an empty outbox, so no pending changes exist for data written before
                // this version.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_outbox_entries` (
                        `id` TEXT NOT NULL,
                        `entity_type` TEXT NOT NULL,
                        `entity_id` TEXT NOT NULL,
                        `op` TEXT NOT NULL,
                        `enqueued_at` INTEGER NOT NULL,
                        `in_flight_batch_id` TEXT,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent(),
                )
                // Groups entries for one entity together with their in_flight_batch_id, so a
                // lookup can find an entity's entries for a given batch value.
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS `idx_sync_outbox_entity_pending`
                    ON `sync_outbox_entries` (`entity_type`, `entity_id`, `in_flight_batch_id`)
                    """.trimIndent(),
                )
                // The drain order is in_flight_batch_id, then enqueued_at, then id. The id breaks
                // ties between entries enqueued in the same millisecond.
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS `idx_sync_outbox_drain_order`
                    ON `sync_outbox_entries` (`in_flight_batch_id`, `enqueued_at`, `id`)
                    """.trimIndent(),
                )
                // Runs after the schema statements in the same migrate call, so the rewritten day
                // values are in place before the database reports version 3.
                normalizePackageDays(db, zoneId)
            }
        }

    /**
     * Covers every package instant column that holds a day: purchase, start and expiry on
     * packages, and use time on usages.
     */
    private fun normalizePackageDays(db: SupportSQLiteDatabase, zoneId: ZoneId) {
        normalizeDayColumns(db, "client_packages", listOf("purchased_at", "starts_at", "expires_at"), zoneId)
        normalizeDayColumns(db, "package_usages", listOf("used_at"), zoneId)
    }

    /**
     * Reads every row first, working out new values and keeping only rows where some column
     * changes. Once the cursor is closed it issues one UPDATE per kept row. For table
     * package_usages with columns [used_at], it selects `id`, `used_at`, sets `used_at` = ?, and
     * binds [newUsedAt, id].
     */
    private fun normalizeDayColumns(
        db: SupportSQLiteDatabase,
        table: String,
        columns: List<String>,
        zoneId: ZoneId,
    ) {
        val selected = (listOf("id") + columns).joinToString(", ") { "`$it`" }
        val assignments = columns.joinToString(", ") { "`$it` = ?" }
        // Updates are buffered and applied after the cursor is closed, so the table is not written
        // while the query over it is still being read.
        val updates = mutableListOf<Array<Any?>>()
        // The SELECT has no WHERE clause, so soft-deleted rows are normalized too.
        db.query("SELECT $selected FROM `$table`").use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                var changed = false
                // Holds one slot per column, in the same order as the SET placeholders, and then
                // the id for the WHERE placeholder.
                val values = arrayOfNulls<Any>(columns.size + 1)
                columns.forEachIndexed { index, _ ->
                    val cursorIndex = index + 1
                    // NULL stays NULL. A value that has no canonical form falls back to the raw
                    // stored value, which never counts as a change.
                    val value = if (cursor.isNull(cursorIndex)) {
                        null
                    } else {
                        val raw = cursor.getLong(cursorIndex)
                        canonicalDayMillisOrNull(raw, zoneId) ?: raw
                    }
                    // A row counts as changed only when a non-null result differs from the stored
                    // value. Columns that did not change are still written back with their
                    // original values.
                    if (value != null && value != (if (cursor.isNull(cursorIndex)) null else cursor.getLong(cursorIndex))) {
                        changed = true
                    }
                    values[index] = value
                }
                // A row whose columns are all already canonical or NULL gets no UPDATE at all.
                if (changed) {
                    values[columns.size] = id
                    updates += values
                }
            }
        }
        updates.forEach { values ->
            db.execSQL(
                "UPDATE `$table` SET $assignments WHERE `id` = ?",
                values,
            )
        }
    }

    /**
     * Returns null in two cases: when DomainTime gives no canonical day for the instant, and when
     * converting the result back to milliseconds overflows. Either way the caller keeps the stored
     * value.
     */
    private fun canonicalDayMillisOrNull(storedMillis: Long, zoneId: ZoneId): Long? =
        try {
            DomainTime.canonicalPackageDayOrNull(Instant.ofEpochMilli(storedMillis), zoneId)
                ?.toEpochMilli()
        } catch (_: ArithmeticException) {
            // Values that cannot be converted are left unchanged.
            null
        }

    /**
     * Adds the tables that hold sync replica, push and initial binding state, plus rejected
     * changes, and renames one outbox op value.
     */
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Has no index beyond the primary key, so lookups by account_id or device_id scan the
            // table.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_replica_states` (
                    `id` TEXT NOT NULL,
                    `account_id` TEXT NOT NULL,
                    `device_id` TEXT NOT NULL,
                    `phase` TEXT NOT NULL,
                    `sync_cursor` TEXT NOT NULL,
                    `cursor_updated_at` INTEGER NOT NULL,
                    `active_push_batch_id` TEXT,
                    `updated_at` INTEGER NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            // Stores the request body as a BLOB of bytes, next to the base_cursor it was built
            // against.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_frozen_push_batches` (
                    `id` TEXT NOT NULL,
                    `account_id` TEXT NOT NULL,
                    `device_id` TEXT NOT NULL,
                    `base_cursor` TEXT NOT NULL,
                    `canonical_request_body` BLOB NOT NULL,
                    `created_at` INTEGER NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            // Holds a revision counter per id. The revision columns in the lifecycle tables below
            // are INTEGER of the same kind.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_store_states` (
                    `id` TEXT NOT NULL,
                    `revision` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            // Every timestamp except updated_at is nullable, and a row records two revision
            // numbers alongside its phase.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_push_lifecycles` (
                    `id` TEXT NOT NULL,
                    `phase` TEXT NOT NULL,
                    `prepared_revision` INTEGER NOT NULL,
                    `last_transition_revision` INTEGER NOT NULL,
                    `network_may_have_started_at` INTEGER,
                    `response_applied_at` INTEGER,
                    `ack_completed_at` INTEGER,
                    `updated_at` INTEGER NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            // Each rejection names the batch and the position of the change within it, together
            // with the entity it concerned.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_rejected_changes` (
                    `id` TEXT NOT NULL,
                    `account_id` TEXT NOT NULL,
                    `device_id` TEXT NOT NULL,
                    `batch_id` TEXT NOT NULL,
                    `change_index` INTEGER NOT NULL,
                    `entity_type` TEXT NOT NULL,
                    `entity_id` TEXT NOT NULL,
                    `reason` TEXT NOT NULL,
                    `message` TEXT NOT NULL,
                    `recorded_at` INTEGER NOT NULL,
                    `resolved_at` INTEGER,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            // Allows at most one row per batch and change index. A second row for the same pair
            // violates the constraint.
            db.execSQL(
                """
                CREATE UNIQUE INDEX IF NOT EXISTS `ux_sync_rejected_changes_batch_change`
                ON `sync_rejected_changes` (`batch_id`, `change_index`)
                """.trimIndent(),
            )
            // resolved_at leads the index, so a lookup for rows with resolved_at NULL then reads
            // them in recorded_at and id order.
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS `idx_sync_rejected_changes_unresolved`
                ON `sync_rejected_changes` (`resolved_at`, `recorded_at`, `id`)
                """.trimIndent(),
            )
            // Only id, account_id, device_id, phase, last_transition_revision, the two received
            // counts, created_at and updated_at are required. Every other column may be NULL.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_initial_binding_lifecycles` (
                    `id` TEXT NOT NULL,
                    `account_id` TEXT NOT NULL,
                    `device_id` TEXT NOT NULL,
                    `flow` TEXT,
                    `phase` TEXT NOT NULL,
                    `blocker` TEXT,
                    `captured_store_revision` INTEGER,
                    `last_transition_revision` INTEGER NOT NULL,
                    `upload_session_id` TEXT,
                    `upload_purpose` TEXT,
                    `base_cursor` TEXT,
                    `manifest_data` BLOB,
                    `received_page_count` INTEGER NOT NULL,
                    `received_record_count` INTEGER NOT NULL,
                    `remote_state` TEXT,
                    `remote_terminal_code` TEXT,
                    `remote_result_cursor` TEXT,
                    `remote_expires_at` INTEGER,
                    `remote_terminal_at` INTEGER,
                    `backup_completed_at` INTEGER,
                    `destructive_confirmed_at` INTEGER,
                    `network_may_have_started_at` INTEGER,
                    `remote_terminal_persisted_at` INTEGER,
                    `ack_completed_at` INTEGER,
                    `created_at` INTEGER NOT NULL,
                    `updated_at` INTEGER NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent(),
            )
            // Queued outbox rows with op 'delete' become 'tombstone'. The table was created in the
            // 2 to 3 step, so it exists by this point.
            db.execSQL(
                "UPDATE `sync_outbox_entries` SET `op` = 'tombstone' WHERE `op` = 'delete'",
            )
        }
    }

    /**
     * ADD COLUMN leaves series_id NULL on every existing appointment.
     */
    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `appointments` ADD COLUMN `series_id` TEXT")
        }
    }

    /**
     * prior_used_units stays NULL on existing packages, so readers must handle NULL as well as a
     * number.
     */
    val MIGRATION_5_6: Migration = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE `client_packages` ADD COLUMN `prior_used_units` INTEGER")
        }
    }

    /**
     * The steps are listed in version order. Each call builds a fresh 2 to 3 step bound to zoneId,
     * while the other four are the shared field instances.
     */
    fun all(zoneId: ZoneId): Array<Migration> = arrayOf(
        MIGRATION_1_2,
        migration2To3(zoneId),
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
    )
}
