/*
 * Builds a version 1 database file by hand with plain SQLiteDatabase and stores one client and one
 * package in it. It then opens the same file through Room with every step from
 * VelvitixMigrations.all and reads the package back. The open succeeds only if the migrated tables
 * match what VelvitixDatabase declares. The read shows that the package's purchase instant was
 * turned into a canonical package day in the zone passed to all(), so changing that zone changes
 * the expected instant.
 */
package app.velvitix.core.database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VelvitixMigrationsTest {
    /**
     * Version 1 as the steps of VelvitixMigrations imply it: the schema of version 6 without what
     * the steps 1 to 6 add, and with the package usage indexes that step 2 to 3 replaces.
     */
    private val version1Schema = listOf(
        "CREATE TABLE `clients` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT, `important_info` TEXT, `note` TEXT, `birthday` INTEGER, `source` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `archived_at` INTEGER, PRIMARY KEY(`id`))",
        "CREATE INDEX `idx_clients_archived_name` ON `clients` (`archived_at` ASC, `name` ASC, `created_at` ASC, `id` ASC)",
        "CREATE INDEX `idx_clients_name` ON `clients` (`name` ASC, `created_at` ASC, `id` ASC)",
        "CREATE TABLE `appointments` (`id` TEXT NOT NULL, `client_id` TEXT NOT NULL, `starts_at` INTEGER NOT NULL, `duration_minutes` INTEGER NOT NULL DEFAULT 60, `service_name` TEXT, `price_minor` INTEGER, `note` TEXT, `planned_package_id` TEXT, `status_raw_value` TEXT NOT NULL DEFAULT 'confirmed', `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`planned_package_id`) REFERENCES `client_packages`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        "CREATE INDEX `idx_appointments_visible_start` ON `appointments` (`deleted_at` ASC, `starts_at` ASC, `created_at` ASC, `id` ASC)",
        "CREATE INDEX `idx_appointments_client_visible_start` ON `appointments` (`client_id` ASC, `deleted_at` ASC, `starts_at` ASC, `created_at` ASC, `id` ASC)",
        "CREATE INDEX `idx_appointments_planned_package` ON `appointments` (`planned_package_id`)",
        "CREATE TABLE `client_ledger_entries` (`id` TEXT NOT NULL, `client_id` TEXT NOT NULL, `kind_raw_value` TEXT NOT NULL, `balance_delta_minor` INTEGER, `currency_code` TEXT NOT NULL DEFAULT 'RUB', `occurred_at` INTEGER NOT NULL, `title` TEXT NOT NULL, `note` TEXT, `appointment_id` TEXT, `package_id` TEXT, `reverses_entry_id` TEXT, `metadata_json` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `voided_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`appointment_id`) REFERENCES `appointments`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`package_id`) REFERENCES `client_packages`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`reverses_entry_id`) REFERENCES `client_ledger_entries`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        "CREATE INDEX `idx_ledger_client_recent` ON `client_ledger_entries` (`client_id` ASC, `occurred_at` DESC, `created_at` DESC, `id` ASC)",
        "CREATE INDEX `idx_ledger_recent` ON `client_ledger_entries` (`occurred_at` DESC, `created_at` DESC, `id` ASC)",
        "CREATE INDEX `idx_ledger_appointment_order` ON `client_ledger_entries` (`appointment_id` ASC, `occurred_at` ASC, `created_at` ASC, `id` ASC)",
        "CREATE INDEX `idx_ledger_package_order` ON `client_ledger_entries` (`package_id` ASC, `occurred_at` ASC, `created_at` ASC, `id` ASC)",
        "CREATE INDEX `idx_ledger_reversal_target` ON `client_ledger_entries` (`reverses_entry_id` ASC, `voided_at` ASC)",
        "CREATE TABLE `expenses` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `amount_minor` INTEGER NOT NULL, `currency_code` TEXT NOT NULL DEFAULT 'RUB', `occurred_at` INTEGER NOT NULL, `note` TEXT, `replaces_expense_id` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `voided_at` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`replaces_expense_id`) REFERENCES `expenses`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        "CREATE UNIQUE INDEX `ux_expenses_replaces` ON `expenses` (`replaces_expense_id`)",
        "CREATE INDEX `idx_expenses_recent` ON `expenses` (`occurred_at` DESC, `created_at` DESC, `id` ASC)",
        "CREATE TABLE `client_packages` (`id` TEXT NOT NULL, `client_id` TEXT NOT NULL, `title` TEXT NOT NULL, `total_units` INTEGER NOT NULL, `reference_price_minor` INTEGER, `purchased_at` INTEGER, `starts_at` INTEGER, `expires_at` INTEGER, `status_raw_value` TEXT NOT NULL DEFAULT 'active', `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`client_id`) REFERENCES `clients`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        "CREATE INDEX `idx_client_packages_client_recent` ON `client_packages` (`client_id` ASC, `created_at` DESC, `title` ASC, `id` ASC)",
        "CREATE TABLE `package_usages` (`id` TEXT NOT NULL, `package_id` TEXT NOT NULL, `appointment_id` TEXT NOT NULL, `units` INTEGER NOT NULL DEFAULT 1, `used_at` INTEGER NOT NULL, `note` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`package_id`) REFERENCES `client_packages`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`appointment_id`) REFERENCES `appointments`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        "CREATE UNIQUE INDEX `ux_package_usages_appointment` ON `package_usages` (`appointment_id`)",
        "CREATE INDEX `idx_package_usages_package_recent` ON `package_usages` (`package_id` ASC, `used_at` DESC, `created_at` DESC, `id` ASC)",
        "CREATE TABLE `services` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `default_duration_minutes` INTEGER NOT NULL, `default_price_minor` INTEGER, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `archived_at` INTEGER, PRIMARY KEY(`id`))",
        "CREATE INDEX `idx_services_archived_title` ON `services` (`archived_at` ASC, `title` ASC, `created_at` ASC, `id` ASC)",
        "CREATE INDEX `idx_services_title` ON `services` (`title` ASC, `created_at` ASC, `id` ASC)",
        "CREATE TABLE `appointment_service_lines` (`id` TEXT NOT NULL, `appointment_id` TEXT NOT NULL, `service_id` TEXT, `title` TEXT NOT NULL, `duration_minutes` INTEGER NOT NULL, `price_minor` INTEGER, `sort_index` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`appointment_id`) REFERENCES `appointments`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`service_id`) REFERENCES `services`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )",
        "CREATE INDEX `idx_service_lines_appointment_order` ON `appointment_service_lines` (`appointment_id` ASC, `sort_index` ASC, `created_at` ASC, `id` ASC)",
        "CREATE INDEX `idx_service_lines_service` ON `appointment_service_lines` (`service_id`)",
    )

    /**
     * The file starts at version 1, so a single open runs every migration step in sequence.
     */
    @Test
    fun version1UpgradesToTheCurrentSchemaAndPackageDaysBecomeCanonical() = runBlocking {
        // The Robolectric application supplies both the database path and the context Room needs,
        // so the raw file and Room use the same location.
        val context = RuntimeEnvironment.getApplication()
        // getDatabasePath is where Room looks for a database opened by name; the parent
        // directories are created so the raw open can create the file there.
        val file = context.getDatabasePath("migration-test.db").apply { parentFile?.mkdirs() }
        val clientId = UUID.randomUUID()
        val packageId = UUID.randomUUID()
        // created fills only the bookkeeping columns; the migration result is checked on purchased
        // alone.
        val created = Instant.parse("2025-03-01T09:00:00Z")
        // 01:30 on 2 March in Moscow: its package day is 2 March.
        val purchased = Instant.parse("2025-03-01T22:30:00Z")
        // use closes the raw connection before Room opens the file, so no second handle stays open
        // on it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            version1Schema.forEach(db::execSQL)
            // Instants are written as epoch milliseconds into the INTEGER columns; columns with
            // defaults or nullable columns are left out.
            db.execSQL(
                "INSERT INTO clients (id, name, created_at, updated_at) VALUES (?, ?, ?, ?)",
                arrayOf<Any>(clientId.toString(), "Анна", created.toEpochMilli(), created.toEpochMilli()),
            )
            db.execSQL(
                "INSERT INTO client_packages (id, client_id, title, total_units, purchased_at, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>(packageId.toString(), clientId.toString(), "Абонемент", 8, purchased.toEpochMilli(), created.toEpochMilli(), created.toEpochMilli()),
            )
            // Setting user_version to 1 makes Room start the chain at the step from 1 to 2. Left
            // at 0, the open helper would treat the file as new and try to create tables that
            // already exist.
            db.version = 1
        }

        // build() does not open the file yet; the spread passes the array returned by all() as
        // separate migrations.
        val database = Room.databaseBuilder(context, VelvitixDatabase::class.java, file.name)
            .addMigrations(*VelvitixMigrations.all(ZoneId.of("Europe/Moscow")))
            .build()
        // Room validates every table against version 6 when it opens the migrated file.
        val migrated = database.clientPackageDao().getById(packageId)!!
        // The entity is already loaded, so the database can be closed before the assertions.
        database.close()

        // Worked example: purchased is 22:30 UTC, which is 01:30 of the next day in Moscow, three
        // hours ahead. The migration keeps that local day and stores it as midnight UTC, one and a
        // half hours after the stored instant rather than the 22:30 earlier that the UTC day would
        // give.
        assertEquals(Instant.parse("2025-03-02T00:00:00Z"), migrated.purchasedAt)
        // priorUsedUnits has no column in version 1, and the migration leaves it empty for
        // packages that already existed.
        assertNull(migrated.priorUsedUnits)
        // The package keeps its link to the client through the migration.
        assertEquals(clientId, migrated.clientId)
    }
}
