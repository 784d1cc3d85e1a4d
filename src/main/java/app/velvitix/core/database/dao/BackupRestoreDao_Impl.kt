/*
 * Copies backup rows into fourteen Room tables and empties those tables again, one table per
 * method. Each insert method hands its list to an EntityInsertAdapter, which binds every entity's
 * fields into a fixed INSERT OR ABORT statement and runs it once per row. Each delete method runs
 * an unfiltered DELETE and returns how many rows it removed. Every method runs through
 * performSuspending in its own write transaction, so each call commits or rolls back by itself.
 * The class enforces no order between tables, and a set of calls is not atomic unless the caller
 * runs them inside one shared transaction.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.velvitix.core.database.RoomTypeConverters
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
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Room implementation of BackupRestoreDao that owns no state of its own beyond the
 * prepared-statement adapters below. Every method borrows a connection from __db, so this object
 * is only as thread-safe as that database's connection handling.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier", "FunctionName", "PropertyName", "RemoveRedundantQualifierName", "RemoveEmptyClassBody", "UNNECESSARY_NOT_NULL_ASSERTION", "UNUSED_ANONYMOUS_PARAMETER", "VARIABLE_WITH_REDUNDANT_INITIALIZER", "UNUSED", "unused")
public class BackupRestoreDao_Impl(
  private val __db: RoomDatabase,
) : BackupRestoreDao {
  /**
   * Writes one clients row per ClientEntity. Because of OR ABORT, a constraint failure such as a
   * repeated unique key throws, and the rest of that insert call is rolled back with its
   * transaction.
   */
  private val insertAdapterOfClientEntity: EntityInsertAdapter<ClientEntity> = object : EntityInsertAdapter<ClientEntity>() {
    // The ten placeholders map one-to-one, in this order, to the bind indices 1 to 10 below.
    // Adding a column means changing this list, the VALUES count and the bind calls together.
    override fun createQuery(): String = "INSERT OR ABORT INTO `clients` (`id`,`name`,`phone`,`important_info`,`note`,`birthday`,`source`,`created_at`,`updated_at`,`archived_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    // Binds fields by position. A null optional field becomes SQL NULL through bindNull, and
    // non-null fields are bound without any check.
    override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
      // The UUID is stored as the text returned by RoomTypeConverters.uuidToString, so ids are
      // compared as strings in SQL.
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, entity.name)
      // The nullable pattern used throughout: the value is read once into a local, and that local
      // picks either bindNull or bindText for the same index.
      val _tmpPhone: String? = entity.phone
      if (_tmpPhone == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpPhone)
      }
      val _tmpImportantInfo: String? = entity.importantInfo
      if (_tmpImportantInfo == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpImportantInfo)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpNote)
      }
      val _tmpBirthday: Instant? = entity.birthday
      // The conversion runs only when birthday is set. Null skips the converter entirely and the
      // column gets NULL.
      val _tmp: Long? = _tmpBirthday?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmp)
      }
      val _tmpSource: String? = entity.source
      if (_tmpSource == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpSource)
      }
      // createdAt and updatedAt are non-null Instants, so each is always converted to a Long with
      // no null branch.
      statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpArchivedAt: Instant? = entity.archivedAt
      val _tmp_1: Long? = _tmpArchivedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp_1 == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmp_1)
      }
    }
  }

  /**
   * Writes client_packages rows. client_id is bound as text, so any link to clients depends on
   * that text matching a clients.id string exactly.
   */
  private val insertAdapterOfClientPackageEntity: EntityInsertAdapter<ClientPackageEntity> = object : EntityInsertAdapter<ClientPackageEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `client_packages` (`id`,`client_id`,`title`,`total_units`,`prior_used_units`,`reference_price_minor`,`purchased_at`,`starts_at`,`expires_at`,`status_raw_value`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: ClientPackageEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.clientId))
      statement.bindText(3, entity.title)
      // The Int is widened to Long because SQLiteStatement binds integers only as Long. For
      // example, totalUnits 10 is bound as 10L.
      statement.bindLong(4, entity.totalUnits.toLong())
      // priorUsedUnits is optional. When it is null, column 5 is NULL rather than 0.
      val _tmpPriorUsedUnits: Int? = entity.priorUsedUnits
      if (_tmpPriorUsedUnits == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpPriorUsedUnits.toLong())
      }
      // The price is stored as a Long in minor units and passed through unchanged. Its sign and
      // range are not checked here.
      val _tmpReferencePriceMinor: Long? = entity.referencePriceMinor
      if (_tmpReferencePriceMinor == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpReferencePriceMinor)
      }
      // purchasedAt, startsAt and expiresAt each use their own temporary, so any one of them can
      // be NULL while the others hold values.
      val _tmpPurchasedAt: Instant? = entity.purchasedAt
      val _tmp: Long? = _tmpPurchasedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmp)
      }
      val _tmpStartsAt: Instant? = entity.startsAt
      val _tmp_1: Long? = _tmpStartsAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp_1 == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmp_1)
      }
      val _tmpExpiresAt: Instant? = entity.expiresAt
      val _tmp_2: Long? = _tmpExpiresAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp_2 == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmp_2)
      }
      // The status text is stored exactly as the entity holds it. It is not checked against any
      // known set of values.
      statement.bindText(10, entity.statusRawValue)
      statement.bindLong(11, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(12, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
    }
  }

  /**
   * Writes appointments rows, with 13 columns bound at indices 1 to 13 in the order of the column
   * list.
   */
  private val insertAdapterOfAppointmentEntity: EntityInsertAdapter<AppointmentEntity> = object : EntityInsertAdapter<AppointmentEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `appointments` (`id`,`client_id`,`starts_at`,`duration_minutes`,`service_name`,`price_minor`,`note`,`planned_package_id`,`series_id`,`status_raw_value`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: AppointmentEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.clientId))
      // startsAt is required here, and durationMinutes is stored as a separate integer. No end
      // time is computed or stored.
      statement.bindLong(3, RoomTypeConverters.instantToEpochMilliseconds(entity.startsAt))
      statement.bindLong(4, entity.durationMinutes.toLong())
      val _tmpServiceName: String? = entity.serviceName
      if (_tmpServiceName == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpServiceName)
      }
      val _tmpPriceMinor: Long? = entity.priceMinor
      if (_tmpPriceMinor == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpPriceMinor)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpNote)
      }
      // An optional link: a null plannedPackageId gives NULL in column 8. Otherwise the UUID's
      // text form is stored, in the same format as client_packages.id.
      val _tmpPlannedPackageId: UUID? = entity.plannedPackageId
      val _tmp: String? = _tmpPlannedPackageId?.let { RoomTypeConverters.uuidToString(it) }
      if (_tmp == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmp)
      }
      // seriesId follows the same pattern. For example, a one-off appointment with a null seriesId
      // binds NULL at index 9.
      val _tmpSeriesId: UUID? = entity.seriesId
      val _tmp_1: String? = _tmpSeriesId?.let { RoomTypeConverters.uuidToString(it) }
      if (_tmp_1 == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmp_1)
      }
      statement.bindText(10, entity.statusRawValue)
      statement.bindLong(11, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(12, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      // deletedAt is a soft-delete marker carried over as-is. A deleted appointment is still
      // inserted, just with this column filled.
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp_2: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp_2 == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmp_2)
      }
    }
  }

  /**
   * Writes package_usages rows. Both package_id and appointment_id are required here, unlike the
   * optional appointment link on ledger entries.
   */
  private val insertAdapterOfPackageUsageEntity: EntityInsertAdapter<PackageUsageEntity> = object : EntityInsertAdapter<PackageUsageEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `package_usages` (`id`,`package_id`,`appointment_id`,`units`,`used_at`,`note`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: PackageUsageEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.packageId))
      statement.bindText(3, RoomTypeConverters.uuidToString(entity.appointmentId))
      // units is an Int widened to Long. Zero or negative values are bound as given.
      statement.bindLong(4, entity.units.toLong())
      // usedAt is required and stored separately from createdAt, so the two can differ.
      statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.usedAt))
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpNote)
      }
      statement.bindLong(7, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmp)
      }
    }
  }

  /**
   * Writes client_ledger_entries rows, with fifteen columns in the order listed.
   */
  private val insertAdapterOfClientLedgerEntryEntity: EntityInsertAdapter<ClientLedgerEntryEntity> = object : EntityInsertAdapter<ClientLedgerEntryEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `client_ledger_entries` (`id`,`client_id`,`kind_raw_value`,`balance_delta_minor`,`currency_code`,`occurred_at`,`title`,`note`,`appointment_id`,`package_id`,`reverses_entry_id`,`metadata_json`,`created_at`,`updated_at`,`voided_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: ClientLedgerEntryEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.clientId))
      statement.bindText(3, entity.kindRawValue)
      // balanceDeltaMinor is nullable, so a NULL here is distinct from a stored delta of 0.
      val _tmpBalanceDeltaMinor: Long? = entity.balanceDeltaMinor
      if (_tmpBalanceDeltaMinor == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpBalanceDeltaMinor)
      }
      // currencyCode is required text and is not checked for format.
      statement.bindText(5, entity.currencyCode)
      statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.occurredAt))
      statement.bindText(7, entity.title)
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpNote)
      }
      // appointmentId, packageId and reversesEntryId are each optional UUID links. Each one is
      // stored as text or NULL on its own, so any combination of them can be set.
      val _tmpAppointmentId: UUID? = entity.appointmentId
      val _tmp: String? = _tmpAppointmentId?.let { RoomTypeConverters.uuidToString(it) }
      if (_tmp == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmp)
      }
      val _tmpPackageId: UUID? = entity.packageId
      val _tmp_1: String? = _tmpPackageId?.let { RoomTypeConverters.uuidToString(it) }
      if (_tmp_1 == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmp_1)
      }
      val _tmpReversesEntryId: UUID? = entity.reversesEntryId
      val _tmp_2: String? = _tmpReversesEntryId?.let { RoomTypeConverters.uuidToString(it) }
      if (_tmp_2 == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmp_2)
      }
      // metadataJson is stored as plain text and is not parsed here, so malformed JSON is
      // accepted.
      val _tmpMetadataJson: String? = entity.metadataJson
      if (_tmpMetadataJson == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpMetadataJson)
      }
      statement.bindLong(13, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(14, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      // voidedAt marks a voided entry. The row is still inserted and only this column records the
      // voiding.
      val _tmpVoidedAt: Instant? = entity.voidedAt
      val _tmp_3: Long? = _tmpVoidedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp_3 == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, _tmp_3)
      }
    }
  }

  /**
   * Writes expenses rows, with ten columns bound at indices 1 to 10.
   */
  private val insertAdapterOfExpenseEntity: EntityInsertAdapter<ExpenseEntity> = object : EntityInsertAdapter<ExpenseEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `expenses` (`id`,`title`,`amount_minor`,`currency_code`,`occurred_at`,`note`,`replaces_expense_id`,`created_at`,`updated_at`,`voided_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: ExpenseEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, entity.title)
      // amountMinor is already a non-null Long, so it is bound directly with no conversion or null
      // branch.
      statement.bindLong(3, entity.amountMinor)
      statement.bindText(4, entity.currencyCode)
      statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.occurredAt))
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpNote)
      }
      // replacesExpenseId optionally points to another expense by its UUID text. The code does not
      // check that the target row exists or was inserted first.
      val _tmpReplacesExpenseId: UUID? = entity.replacesExpenseId
      val _tmp: String? = _tmpReplacesExpenseId?.let { RoomTypeConverters.uuidToString(it) }
      if (_tmp == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmp)
      }
      statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpVoidedAt: Instant? = entity.voidedAt
      val _tmp_1: Long? = _tmpVoidedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp_1 == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmp_1)
      }
    }
  }

  /**
   * Writes services rows, the smallest of the catalogue tables at seven columns.
   */
  private val insertAdapterOfServiceEntity: EntityInsertAdapter<ServiceEntity> = object : EntityInsertAdapter<ServiceEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `services` (`id`,`title`,`default_duration_minutes`,`default_price_minor`,`created_at`,`updated_at`,`archived_at`) VALUES (?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: ServiceEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, entity.title)
      // defaultDurationMinutes is a required Int widened to Long, while defaultPriceMinor below
      // may be NULL.
      statement.bindLong(3, entity.defaultDurationMinutes.toLong())
      val _tmpDefaultPriceMinor: Long? = entity.defaultPriceMinor
      if (_tmpDefaultPriceMinor == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpDefaultPriceMinor)
      }
      statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      // archivedAt is kept as a nullable timestamp. A null value means column 7 is NULL.
      val _tmpArchivedAt: Instant? = entity.archivedAt
      val _tmp: Long? = _tmpArchivedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmp)
      }
    }
  }

  /**
   * Writes appointment_service_lines rows. appointment_id is required but service_id is optional,
   * so a line can exist without a linked service.
   */
  private val insertAdapterOfAppointmentServiceLineEntity: EntityInsertAdapter<AppointmentServiceLineEntity> = object : EntityInsertAdapter<AppointmentServiceLineEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `appointment_service_lines` (`id`,`appointment_id`,`service_id`,`title`,`duration_minutes`,`price_minor`,`sort_index`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: AppointmentServiceLineEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.appointmentId))
      val _tmpServiceId: UUID? = entity.serviceId
      val _tmp: String? = _tmpServiceId?.let { RoomTypeConverters.uuidToString(it) }
      if (_tmp == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmp)
      }
      // title, durationMinutes and priceMinor are stored on the line itself, separate from the
      // service's defaults.
      statement.bindText(4, entity.title)
      statement.bindLong(5, entity.durationMinutes.toLong())
      val _tmpPriceMinor: Long? = entity.priceMinor
      if (_tmpPriceMinor == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpPriceMinor)
      }
      // sortIndex is stored as an integer with no uniqueness or gap checks here. For example, two
      // lines with sortIndex 0 are both inserted.
      statement.bindLong(7, entity.sortIndex.toLong())
      statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
    }
  }

  /**
   * Writes calendar_blocks rows with both a start and an end timestamp, unlike appointments, which
   * store a duration.
   */
  private val insertAdapterOfCalendarBlockEntity: EntityInsertAdapter<CalendarBlockEntity> = object : EntityInsertAdapter<CalendarBlockEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `calendar_blocks` (`id`,`title`,`note`,`starts_at`,`ends_at`,`is_all_day`,`time_zone_identifier`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: CalendarBlockEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, entity.title)
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpNote)
      }
      statement.bindLong(4, RoomTypeConverters.instantToEpochMilliseconds(entity.startsAt))
      statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.endsAt))
      // The Boolean becomes an integer: true is bound as 1 and false as 0.
      val _tmp: Int = if (entity.isAllDay) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      // timeZoneIdentifier is required text stored exactly as given. No zone lookup or validation
      // happens here.
      statement.bindText(7, entity.timeZoneIdentifier)
      statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp_1: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp_1 == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmp_1)
      }
    }
  }

  /**
   * Writes work_schedules rows, the five-column parent that versions and day overrides refer to by
   * work_schedule_id.
   */
  private val insertAdapterOfWorkScheduleEntity: EntityInsertAdapter<WorkScheduleEntity> = object : EntityInsertAdapter<WorkScheduleEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `work_schedules` (`id`,`time_zone_identifier`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: WorkScheduleEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, entity.timeZoneIdentifier)
      statement.bindLong(3, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(4, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmp)
      }
    }
  }

  /**
   * Writes work_schedule_versions rows, each tied to a schedule by the UUID text in column 2.
   */
  private val insertAdapterOfWorkScheduleVersionEntity: EntityInsertAdapter<WorkScheduleVersionEntity> = object : EntityInsertAdapter<WorkScheduleVersionEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `work_schedule_versions` (`id`,`work_schedule_id`,`effective_from_local_date`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: WorkScheduleVersionEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.workScheduleId))
      // effectiveFromLocalDate is a String bound as text, so any ordering by this column is a text
      // comparison.
      statement.bindText(3, entity.effectiveFromLocalDate)
      statement.bindLong(4, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmp)
      }
    }
  }

  /**
   * Writes work_schedule_intervals rows, each tied to a schedule version through
   * schedule_version_id.
   */
  private val insertAdapterOfWorkScheduleIntervalEntity: EntityInsertAdapter<WorkScheduleIntervalEntity> = object : EntityInsertAdapter<WorkScheduleIntervalEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `work_schedule_intervals` (`id`,`schedule_version_id`,`weekday_raw_value`,`start_minute`,`end_minute`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: WorkScheduleIntervalEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.scheduleVersionId))
      // The weekday is stored as raw text, and the minutes as Ints widened to Long. Nothing here
      // checks that startMinute is below endMinute.
      statement.bindText(3, entity.weekdayRawValue)
      statement.bindLong(4, entity.startMinute.toLong())
      statement.bindLong(5, entity.endMinute.toLong())
      statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(7, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmp)
      }
    }
  }

  /**
   * Writes schedule_day_overrides rows. localDate and kindRawValue are both stored as plain text.
   */
  private val insertAdapterOfScheduleDayOverrideEntity: EntityInsertAdapter<ScheduleDayOverrideEntity> = object : EntityInsertAdapter<ScheduleDayOverrideEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `schedule_day_overrides` (`id`,`work_schedule_id`,`local_date`,`kind_raw_value`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: ScheduleDayOverrideEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.workScheduleId))
      statement.bindText(3, entity.localDate)
      statement.bindText(4, entity.kindRawValue)
      statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmp)
      }
    }
  }

  /**
   * Writes schedule_day_override_intervals rows, each tied to an override through day_override_id.
   * It has the same minute columns as work_schedule_intervals but no weekday.
   */
  private val insertAdapterOfScheduleDayOverrideIntervalEntity: EntityInsertAdapter<ScheduleDayOverrideIntervalEntity> = object : EntityInsertAdapter<ScheduleDayOverrideIntervalEntity>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `schedule_day_override_intervals` (`id`,`day_override_id`,`start_minute`,`end_minute`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: ScheduleDayOverrideIntervalEntity) {
      statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      statement.bindText(2, RoomTypeConverters.uuidToString(entity.dayOverrideId))
      // startMinute and endMinute are bound as given. For example, 540 and 1020 are stored as
      // those two integers with no range or order check.
      statement.bindLong(3, entity.startMinute.toLong())
      statement.bindLong(4, entity.endMinute.toLong())
      statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      val _tmpDeletedAt: Instant? = entity.deletedAt
      val _tmp: Long? = _tmpDeletedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
      if (_tmp == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmp)
      }
    }
  }

  /**
   * The arguments false and true ask performSuspending for a writable connection inside a
   * transaction. An exception from any row rolls back every row of this list. An empty list
   * inserts nothing.
   */
  override suspend fun insertClients(entities: List<ClientEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfClientEntity.insert(_connection, entities)
  }

  /**
   * Same transaction behavior as insertClients, applied to client_packages.
   */
  override suspend fun insertClientPackages(entities: List<ClientPackageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfClientPackageEntity.insert(_connection, entities)
  }

  /**
   * Inserts the whole list of appointments within one transaction, so a single failing row leaves
   * none of the list stored.
   */
  override suspend fun insertAppointments(entities: List<AppointmentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfAppointmentEntity.insert(_connection, entities)
  }

  /**
   * Inserts package usages in one transaction. It does not check that the referenced packages or
   * appointments are present.
   */
  override suspend fun insertPackageUsages(entities: List<PackageUsageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfPackageUsageEntity.insert(_connection, entities)
  }

  /**
   * Inserts ledger entries in one transaction. Entries linked through reversesEntryId are written
   * in the order the list gives them.
   */
  override suspend fun insertClientLedgerEntries(entities: List<ClientLedgerEntryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfClientLedgerEntryEntity.insert(_connection, entities)
  }

  /**
   * Inserts expenses in one transaction. replacesExpenseId links are written as-is, whatever the
   * list order.
   */
  override suspend fun insertExpenses(entities: List<ExpenseEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfExpenseEntity.insert(_connection, entities)
  }

  /**
   * Inserts services in one transaction, using the adapter above.
   */
  override suspend fun insertServices(entities: List<ServiceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfServiceEntity.insert(_connection, entities)
  }

  /**
   * Inserts appointment service lines in one transaction. appointment_id values are written
   * without checking the appointments table.
   */
  override suspend fun insertAppointmentServiceLines(entities: List<AppointmentServiceLineEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfAppointmentServiceLineEntity.insert(_connection, entities)
  }

  /**
   * Inserts calendar blocks in one transaction.
   */
  override suspend fun insertCalendarBlocks(entities: List<CalendarBlockEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfCalendarBlockEntity.insert(_connection, entities)
  }

  /**
   * Inserts work schedules in one transaction.
   */
  override suspend fun insertWorkSchedules(entities: List<WorkScheduleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfWorkScheduleEntity.insert(_connection, entities)
  }

  /**
   * Inserts schedule versions in one transaction. work_schedule_id values are written as given.
   */
  override suspend fun insertWorkScheduleVersions(entities: List<WorkScheduleVersionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfWorkScheduleVersionEntity.insert(_connection, entities)
  }

  /**
   * Inserts weekly intervals in one transaction.
   */
  override suspend fun insertWorkScheduleIntervals(entities: List<WorkScheduleIntervalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfWorkScheduleIntervalEntity.insert(_connection, entities)
  }

  /**
   * Inserts day overrides in one transaction.
   */
  override suspend fun insertScheduleDayOverrides(entities: List<ScheduleDayOverrideEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfScheduleDayOverrideEntity.insert(_connection, entities)
  }

  /**
   * Inserts day override intervals in one transaction.
   */
  override suspend fun insertScheduleDayOverrideIntervals(entities: List<ScheduleDayOverrideIntervalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfScheduleDayOverrideIntervalEntity.insert(_connection, entities)
  }

  /**
   * Removes every row of the table in its own write transaction and returns the number of rows
   * removed. That number is 0 when the table was already empty.
   */
  override suspend fun deleteScheduleDayOverrideIntervals(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM schedule_day_override_intervals")
    try {
      // A DELETE returns no rows, so a single step runs the whole statement.
      _stmt.step()
      // This reads the change count of the most recent statement on this connection, so it has to
      // run right after step and before any other statement on the same connection. It becomes the
      // method's result.
      getTotalChangedRows(_connection)
    } finally {
      // Closing in finally releases the prepared statement even when step throws, for example on a
      // constraint failure.
      _stmt.close()
    }
  }

  /**
   * Clears schedule_day_overrides the same way and returns the removed-row count.
   */
  override suspend fun deleteScheduleDayOverrides(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM schedule_day_overrides")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears work_schedule_intervals and returns the number of rows deleted.
   */
  override suspend fun deleteWorkScheduleIntervals(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM work_schedule_intervals")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears work_schedule_versions in its own transaction and returns the count.
   */
  override suspend fun deleteWorkScheduleVersions(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM work_schedule_versions")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears work_schedules and returns the count.
   */
  override suspend fun deleteWorkSchedules(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM work_schedules")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears calendar_blocks and returns the count. Soft-deleted rows are removed too, because the
   * DELETE has no WHERE clause.
   */
  override suspend fun deleteCalendarBlocks(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM calendar_blocks")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears appointment_service_lines and returns the count.
   */
  override suspend fun deleteAppointmentServiceLines(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM appointment_service_lines")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears services, including rows with archived_at set, and returns the count.
   */
  override suspend fun deleteServices(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM services")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears expenses, including voided ones, and returns the count.
   */
  override suspend fun deleteExpenses(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM expenses")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears client_ledger_entries, including voided entries, and returns the count.
   */
  override suspend fun deleteClientLedgerEntries(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM client_ledger_entries")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears package_usages and returns the count.
   */
  override suspend fun deletePackageUsages(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM package_usages")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears appointments, including soft-deleted ones, and returns the count.
   */
  override suspend fun deleteAppointments(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM appointments")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears client_packages and returns the count.
   */
  override suspend fun deleteClientPackages(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM client_packages")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears clients, including archived ones, and returns the number of rows removed.
   */
  override suspend fun deleteClients(): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM clients")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * RoomTypeConverters is called directly by name rather than through an instance supplied to the
   * database, so this class needs no converter objects and the list is empty.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
