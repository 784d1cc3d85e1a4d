/*
 * Loads whole tables into entity lists, one table per getter, for backup export. Each of the
 * fourteen getters runs one unfiltered SELECT * on the shared RoomDatabase and orders the rows by
 * created_at and then by id. Inside each getter the flow is the same: prepare the statement, look
 * up column positions by name, then step through the rows. On each row it turns text ids into
 * UUIDs and stored Longs into Instants through RoomTypeConverters, builds the entity and finally
 * closes the statement. The getters share only the __db handle and do not depend on each other, so
 * they can be called in any order. Rows whose deleted_at, archived_at or voided_at is set are
 * returned as well, because no query filters on those columns.
 */
package app.velvitix.core.database.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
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
 * Implements BackupExportDao over one RoomDatabase. Every method is a suspending query that reads
 * its whole table into memory in one list, so memory use grows with the row count. Nothing is
 * paged or streamed, and no method takes an argument to narrow the result.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class BackupExportDao_Impl(
  __db: RoomDatabase,
) : BackupExportDao {
  /**
   * The database given at construction. Every getter passes it to performSuspending, which
   * supplies the connection for that single query. It is assigned once, in init, and never
   * replaced.
   */
  private val __db: RoomDatabase

  /**
   * Copies the constructor argument into the field of the same name. The field is declared without
   * an initializer, so this block is its only assignment and it runs before any getter can be
   * called.
   */
  init {
    this.__db = __db
  }

  /**
   * Returns every client, archived ones included, oldest created_at first. Rows with the same
   * created_at fall back to id, so two clients both stored with created_at 1000 come out in the
   * order of their stored id values. On unchanged data the export order therefore stays the same
   * from run to run.
   */
  public override suspend fun getClients(): List<ClientEntity> {
    val _sql: String = "SELECT * FROM clients ORDER BY created_at ASC, id ASC"
    // The flags passed here are isReadOnly true and inTransaction false. The block runs as a read,
    // and this call opens no transaction of its own. Two getters called one after the other can
    // therefore see writes made between them, unless the caller groups them itself.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Everything after prepare sits inside try, so the finally below closes the statement even
      // if a column lookup, a row read or a conversion throws partway through the loop.
      try {
        // Column positions are resolved by name once, before the loop, because SELECT * returns
        // columns in the table's own order. getColumnIndexOrThrow throws if a name is missing, so
        // a table without, for example, important_info fails the whole call instead of producing
        // half-filled entities.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfImportantInfo: Int = getColumnIndexOrThrow(_stmt, "important_info")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
        // A new list is built on each call. On an empty table the first step() returns false, the
        // loop body never runs, and the method returns an empty list rather than null.
        val _result: MutableList<ClientEntity> = mutableListOf()
        // Each step() moves to the next row and returns false once the rows run out, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: ClientEntity
          val _tmpId: UUID
          val _tmp: String
          // id is read with getText and no isNull check, so this code treats the column as never
          // NULL. The text is then turned into a UUID by RoomTypeConverters.stringToUuid.
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpImportantInfo: String?
          if (_stmt.isNull(_columnIndexOfImportantInfo)) {
            _tmpImportantInfo = null
          } else {
            _tmpImportantInfo = _stmt.getText(_columnIndexOfImportantInfo)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpBirthday: Instant?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfBirthday)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfBirthday)
          }
          // ?.let calls the converter only when a value was read. A NULL birthday stays null and
          // is never passed to epochMillisecondsToInstant.
          _tmpBirthday = _tmp_1?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          val _tmpSource: String?
          if (_stmt.isNull(_columnIndexOfSource)) {
            _tmpSource = null
          } else {
            _tmpSource = _stmt.getText(_columnIndexOfSource)
          }
          val _tmpCreatedAt: Instant
          val _tmp_2: Long
          // created_at and updated_at are read with no null check, so the code expects them always
          // to be set. A NULL here would be read as 0 and still converted.
          _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpArchivedAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfArchivedAt)
          }
          _tmpArchivedAt = _tmp_4?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // The arguments are positional, so their order must match ClientEntity's constructor
          // parameters. If two same-typed fields of the entity are reordered without updating this
          // call, such as phone and important_info, the values land in the wrong properties and
          // nothing reports it.
          _item = ClientEntity(_tmpId,_tmpName,_tmpPhone,_tmpImportantInfo,_tmpNote,_tmpBirthday,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
          _result.add(_item)
        }
        // The list is the last expression of the lambda, so it becomes the value returned by
        // performSuspending and by the method.
        _result
      } finally {
        // Closing here frees the prepared statement whether the loop finished or threw, before the
        // result or the exception leaves the block.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every appointment, soft-deleted ones included. The rows are ordered by when they were
   * created, not by starts_at, so the list is not in calendar order.
   */
  public override suspend fun getAppointments(): List<AppointmentEntity> {
    val _sql: String = "SELECT * FROM appointments ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Thirteen columns are resolved here, and all thirteen must exist in the appointments
        // table or the call throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "duration_minutes")
        val _columnIndexOfServiceName: Int = getColumnIndexOrThrow(_stmt, "service_name")
        val _columnIndexOfPriceMinor: Int = getColumnIndexOrThrow(_stmt, "price_minor")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPlannedPackageId: Int = getColumnIndexOrThrow(_stmt, "planned_package_id")
        val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "series_id")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<AppointmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppointmentEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          // client_id is read like id, with no null check, so each appointment row is expected to
          // name a client.
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartsAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDurationMinutes: Int
          val _tmp_3: Long
          // duration_minutes is read as a Long and narrowed with toInt(), which keeps only the low
          // 32 bits. A stored 90 stays 90, but a stored 2147483648 would become -2147483648.
          _tmp_3 = _stmt.getLong(_columnIndexOfDurationMinutes)
          _tmpDurationMinutes = _tmp_3.toInt()
          val _tmpServiceName: String?
          if (_stmt.isNull(_columnIndexOfServiceName)) {
            _tmpServiceName = null
          } else {
            _tmpServiceName = _stmt.getText(_columnIndexOfServiceName)
          }
          val _tmpPriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfPriceMinor)) {
            _tmpPriceMinor = null
          } else {
            _tmpPriceMinor = _stmt.getLong(_columnIndexOfPriceMinor)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpPlannedPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPlannedPackageId)
          }
          _tmpPlannedPackageId = _tmp_4?.let{RoomTypeConverters.stringToUuid(it)}
          val _tmpSeriesId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfSeriesId)
          }
          _tmpSeriesId = _tmp_5?.let{RoomTypeConverters.stringToUuid(it)}
          val _tmpStatusRawValue: String
          // status_raw_value is passed on as the stored text. Nothing here checks it against a set
          // of known statuses, so any string in the column reaches the entity unchanged.
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpDeletedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_8?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are thirteen positional arguments, in the same order as the column reads above.
          // They must keep matching AppointmentEntity's constructor order.
          _item = AppointmentEntity(_tmpId,_tmpClientId,_tmpStartsAt,_tmpDurationMinutes,_tmpServiceName,_tmpPriceMinor,_tmpNote,_tmpPlannedPackageId,_tmpSeriesId,_tmpStatusRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every client package in creation order, with id breaking ties. No row is skipped for
   * its status or its expiry date.
   */
  public override suspend fun getClientPackages(): List<ClientPackageEntity> {
    val _sql: String = "SELECT * FROM client_packages ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTotalUnits: Int = getColumnIndexOrThrow(_stmt, "total_units")
        val _columnIndexOfPriorUsedUnits: Int = getColumnIndexOrThrow(_stmt, "prior_used_units")
        val _columnIndexOfReferencePriceMinor: Int = getColumnIndexOrThrow(_stmt, "reference_price_minor")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchased_at")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ClientPackageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientPackageEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          // client_id is required here, so every package row converts to an entity that points at
          // one client UUID.
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTotalUnits: Int
          val _tmp_2: Long
          // total_units is required and narrowed to Int, with the same 32-bit truncation as the
          // duration columns.
          _tmp_2 = _stmt.getLong(_columnIndexOfTotalUnits)
          _tmpTotalUnits = _tmp_2.toInt()
          val _tmpPriorUsedUnits: Int?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfPriorUsedUnits)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfPriorUsedUnits)
          }
          _tmpPriorUsedUnits = _tmp_3?.toInt()
          val _tmpReferencePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfReferencePriceMinor)) {
            _tmpReferencePriceMinor = null
          } else {
            // reference_price_minor follows the same nullable-Long handling as the other price
            // columns.
            _tmpReferencePriceMinor = _stmt.getLong(_columnIndexOfReferencePriceMinor)
          }
          val _tmpPurchasedAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfPurchasedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfPurchasedAt)
          }
          _tmpPurchasedAt = _tmp_4?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          val _tmpStartsAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfStartsAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfStartsAt)
          }
          _tmpStartsAt = _tmp_5?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          val _tmpExpiresAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _tmpExpiresAt = _tmp_6?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          val _tmpStatusRawValue: String
          // The package status is kept as raw text, just like the appointment status.
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpUpdatedAt: Instant
          val _tmp_8: Long
          _tmp_8 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_8)
          // There are twelve positional arguments, which must follow ClientPackageEntity's
          // constructor order. This table has no deletion or archive timestamp among the columns
          // read.
          _item = ClientPackageEntity(_tmpId,_tmpClientId,_tmpTitle,_tmpTotalUnits,_tmpPriorUsedUnits,_tmpReferencePriceMinor,_tmpPurchasedAt,_tmpStartsAt,_tmpExpiresAt,_tmpStatusRawValue,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every package usage row, soft-deleted ones included. The creation-time order is not
   * the same as ordering by used_at.
   */
  public override suspend fun getPackageUsages(): List<PackageUsageEntity> {
    val _sql: String = "SELECT * FROM package_usages ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PackageUsageEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          // package_id and appointment_id are both read without null checks. Every usage row is
          // therefore expected to hold both references, and both are converted to UUIDs.
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          val _tmp_3: Long
          // units is narrowed from Long to Int, so only values within Int range survive unchanged.
          _tmp_3 = _stmt.getLong(_columnIndexOfUnits)
          _tmpUnits = _tmp_3.toInt()
          val _tmpUsedAt: Instant
          val _tmp_4: Long
          // used_at is required, unlike the optional timestamps in the package query above.
          _tmp_4 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpDeletedAt: Instant?
          val _tmp_7: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_7 = null
          } else {
            // A usage with deleted_at set is still returned, so any unit totals built from this
            // list must check deletedAt themselves.
            _tmp_7 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_7?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are nine positional arguments, in PackageUsageEntity's constructor order.
          _item = PackageUsageEntity(_tmpId,_tmpPackageId,_tmpAppointmentId,_tmpUnits,_tmpUsedAt,_tmpNote,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every ledger entry, voided ones included, ordered by created_at and then id.
   * occurred_at is a separate column, so this order can differ from ordering by occurred_at.
   */
  public override suspend fun getClientLedgerEntries(): List<ClientLedgerEntryEntity> {
    val _sql: String = "SELECT * FROM client_ledger_entries ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        val _result: MutableList<ClientLedgerEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientLedgerEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          // kind_raw_value is passed through as the stored string, and no kind is checked or
          // mapped here.
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          // currency_code is required text and is passed on without any format check.
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          // Three optional references follow: appointment_id, package_id and reverses_entry_id.
          // Each becomes a UUID only when set, so an entry tied to neither an appointment nor a
          // package has null for both.
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          _tmpAppointmentId = _tmp_3?.let{RoomTypeConverters.stringToUuid(it)}
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let{RoomTypeConverters.stringToUuid(it)}
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          _tmpReversesEntryId = _tmp_5?.let{RoomTypeConverters.stringToUuid(it)}
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_8?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are fifteen positional arguments, the most in this class. Their order must
          // follow ClientLedgerEntryEntity's constructor exactly.
          _item = ClientLedgerEntryEntity(_tmpId,_tmpClientId,_tmpKindRawValue,_tmpBalanceDeltaMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpTitle,_tmpNote,_tmpAppointmentId,_tmpPackageId,_tmpReversesEntryId,_tmpMetadataJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every expense, voided ones included, in creation order.
   */
  public override suspend fun getExpenses(): List<ExpenseEntity> {
    val _sql: String = "SELECT * FROM expenses ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amount_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfReplacesExpenseId: Int = getColumnIndexOrThrow(_stmt, "replaces_expense_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        val _result: MutableList<ExpenseEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExpenseEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAmountMinor: Long
          // amount_minor is read with no null check. Every other money column in this class is
          // nullable, so this is the only one where a NULL would silently become 0.
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrencyCode: String
          // currency_code is required text here as well, and is not validated.
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpReplacesExpenseId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfReplacesExpenseId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfReplacesExpenseId)
          }
          _tmpReplacesExpenseId = _tmp_2?.let{RoomTypeConverters.stringToUuid(it)}
          val _tmpCreatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpVoidedAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_5?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are ten positional arguments, in ExpenseEntity's constructor order.
          _item = ExpenseEntity(_tmpId,_tmpTitle,_tmpAmountMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpNote,_tmpReplacesExpenseId,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every service, archived ones included, in creation order.
   */
  public override suspend fun getServices(): List<ServiceEntity> {
    val _sql: String = "SELECT * FROM services ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDefaultDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "default_duration_minutes")
        val _columnIndexOfDefaultPriceMinor: Int = getColumnIndexOrThrow(_stmt, "default_price_minor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
        val _result: MutableList<ServiceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ServiceEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDefaultDurationMinutes: Int
          val _tmp_1: Long
          // default_duration_minutes is required and narrowed to Int with the same 32-bit
          // truncation as the other minute counts.
          _tmp_1 = _stmt.getLong(_columnIndexOfDefaultDurationMinutes)
          _tmpDefaultDurationMinutes = _tmp_1.toInt()
          val _tmpDefaultPriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfDefaultPriceMinor)) {
            _tmpDefaultPriceMinor = null
          } else {
            _tmpDefaultPriceMinor = _stmt.getLong(_columnIndexOfDefaultPriceMinor)
          }
          val _tmpCreatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpArchivedAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfArchivedAt)
          }
          _tmpArchivedAt = _tmp_4?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are seven positional arguments, in ServiceEntity's constructor order.
          _item = ServiceEntity(_tmpId,_tmpTitle,_tmpDefaultDurationMinutes,_tmpDefaultPriceMinor,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every service line across all appointments in creation order. Lines are neither
   * grouped by appointment_id nor sorted by sort_index, so a consumer that needs the
   * per-appointment order must sort by sort_index itself.
   */
  public override suspend fun getAppointmentServiceLines(): List<AppointmentServiceLineEntity> {
    val _sql: String = "SELECT * FROM appointment_service_lines ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "service_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "duration_minutes")
        val _columnIndexOfPriceMinor: Int = getColumnIndexOrThrow(_stmt, "price_minor")
        val _columnIndexOfSortIndex: Int = getColumnIndexOrThrow(_stmt, "sort_index")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<AppointmentServiceLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppointmentServiceLineEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpAppointmentId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpServiceId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfServiceId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfServiceId)
          }
          _tmpServiceId = _tmp_2?.let{RoomTypeConverters.stringToUuid(it)}
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfDurationMinutes)
          _tmpDurationMinutes = _tmp_3.toInt()
          val _tmpPriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfPriceMinor)) {
            _tmpPriceMinor = null
          } else {
            _tmpPriceMinor = _stmt.getLong(_columnIndexOfPriceMinor)
          }
          val _tmpSortIndex: Long
          // sort_index stays a Long with no narrowing, unlike duration_minutes just above it.
          _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex)
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          // There are nine positional arguments. No deletion or archive column is read for this
          // table, so the entity is built without one.
          _item = AppointmentServiceLineEntity(_tmpId,_tmpAppointmentId,_tmpServiceId,_tmpTitle,_tmpDurationMinutes,_tmpPriceMinor,_tmpSortIndex,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every calendar block, soft-deleted ones included, ordered by creation time rather than
   * by starts_at.
   */
  public override suspend fun getCalendarBlocks(): List<CalendarBlockEntity> {
    val _sql: String = "SELECT * FROM calendar_blocks ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfEndsAt: Int = getColumnIndexOrThrow(_stmt, "ends_at")
        val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "is_all_day")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt, "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<CalendarBlockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CalendarBlockEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpStartsAt: Instant
          val _tmp_1: Long
          // starts_at and ends_at are both required. Nothing here checks that ends_at falls after
          // starts_at, so the stored pair is returned as it is.
          _tmp_1 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpEndsAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfEndsAt)
          _tmpEndsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpIsAllDay: Boolean
          val _tmp_3: Int
          // The stored integer becomes a Boolean by comparing it with 0: 0 gives false, and 1 or
          // any other non-zero value gives true. Because toInt() runs first, a value whose low 32
          // bits are all zero, such as 4294967296, would also read as false.
          _tmp_3 = _stmt.getLong(_columnIndexOfIsAllDay).toInt()
          _tmpIsAllDay = _tmp_3 != 0
          val _tmpTimeZoneIdentifier: String
          // time_zone_identifier is kept as text and is not turned into a zone object here, so an
          // unknown identifier is not noticed by this reader.
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_6?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are ten positional arguments, in CalendarBlockEntity's constructor order.
          _item = CalendarBlockEntity(_tmpId,_tmpTitle,_tmpNote,_tmpStartsAt,_tmpEndsAt,_tmpIsAllDay,_tmpTimeZoneIdentifier,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every work schedule, deleted ones included. Only the id, the time zone text and the
   * three timestamps are read.
   */
  public override suspend fun getWorkSchedules(): List<WorkScheduleEntity> {
    val _sql: String = "SELECT * FROM work_schedules ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt, "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<WorkScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkScheduleEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          // The time zone is required text, handled the same way as in calendar blocks.
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_3?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are five positional arguments, in WorkScheduleEntity's constructor order.
          _item = WorkScheduleEntity(_tmpId,_tmpTimeZoneIdentifier,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every schedule version of every schedule in creation order. They are not grouped by
   * work_schedule_id or sorted by their effective date.
   */
  public override suspend fun getWorkScheduleVersions(): List<WorkScheduleVersionEntity> {
    val _sql: String = "SELECT * FROM work_schedule_versions ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
        val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt, "effective_from_local_date")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<WorkScheduleVersionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkScheduleVersionEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpWorkScheduleId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
          // work_schedule_id is required, so each version is expected to belong to exactly one
          // schedule.
          _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpEffectiveFromLocalDate: String
          // effective_from_local_date stays as the stored string, unparsed. Its format is whatever
          // was written to the column.
          _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
          val _tmpCreatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpDeletedAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_4?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are six positional arguments, in WorkScheduleVersionEntity's constructor order.
          _item = WorkScheduleVersionEntity(_tmpId,_tmpWorkScheduleId,_tmpEffectiveFromLocalDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every weekly interval of every schedule version, deleted ones included, in creation
   * order.
   */
  public override suspend fun getWorkScheduleIntervals(): List<WorkScheduleIntervalEntity> {
    val _sql: String = "SELECT * FROM work_schedule_intervals ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleVersionId: Int = getColumnIndexOrThrow(_stmt, "schedule_version_id")
        val _columnIndexOfWeekdayRawValue: Int = getColumnIndexOrThrow(_stmt, "weekday_raw_value")
        val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<WorkScheduleIntervalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkScheduleIntervalEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpScheduleVersionId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfScheduleVersionId)
          // schedule_version_id is required and links each interval to a version row returned by
          // the getter above.
          _tmpScheduleVersionId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpWeekdayRawValue: String
          // weekday_raw_value is kept as raw text with no mapping to a weekday type.
          _tmpWeekdayRawValue = _stmt.getText(_columnIndexOfWeekdayRawValue)
          val _tmpStartMinute: Int
          val _tmp_2: Long
          // start_minute and end_minute are each narrowed to Int. This reader does not check that
          // start is below end or that either falls within one day.
          _tmp_2 = _stmt.getLong(_columnIndexOfStartMinute)
          _tmpStartMinute = _tmp_2.toInt()
          val _tmpEndMinute: Int
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfEndMinute)
          _tmpEndMinute = _tmp_3.toInt()
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_6?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are eight positional arguments, in WorkScheduleIntervalEntity's constructor
          // order.
          _item = WorkScheduleIntervalEntity(_tmpId,_tmpScheduleVersionId,_tmpWeekdayRawValue,_tmpStartMinute,_tmpEndMinute,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every day override of every schedule, deleted ones included, in creation order.
   */
  public override suspend fun getScheduleDayOverrides(): List<ScheduleDayOverrideEntity> {
    val _sql: String = "SELECT * FROM schedule_day_overrides ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "local_date")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<ScheduleDayOverrideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleDayOverrideEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpWorkScheduleId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
          // work_schedule_id is required, so every override is expected to name its schedule.
          _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpLocalDate: String
          // local_date and kind_raw_value are both passed through as stored strings. This reader
          // neither parses the date nor checks the kind.
          _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpDeletedAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_4?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are seven positional arguments, in ScheduleDayOverrideEntity's constructor
          // order.
          _item = ScheduleDayOverrideEntity(_tmpId,_tmpWorkScheduleId,_tmpLocalDate,_tmpKindRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every interval of every day override, deleted ones included, in creation order.
   */
  public override suspend fun getScheduleDayOverrideIntervals(): List<ScheduleDayOverrideIntervalEntity> {
    val _sql: String = "SELECT * FROM schedule_day_override_intervals ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDayOverrideId: Int = getColumnIndexOrThrow(_stmt, "day_override_id")
        val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<ScheduleDayOverrideIntervalEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScheduleDayOverrideIntervalEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpDayOverrideId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDayOverrideId)
          // day_override_id is required and links each interval to a row from the day-override
          // query above.
          _tmpDayOverrideId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartMinute: Int
          val _tmp_2: Long
          // Minute bounds are narrowed to Int and left unchecked, the same as the weekly
          // intervals.
          _tmp_2 = _stmt.getLong(_columnIndexOfStartMinute)
          _tmpStartMinute = _tmp_2.toInt()
          val _tmpEndMinute: Int
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfEndMinute)
          _tmpEndMinute = _tmp_3.toInt()
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_6?.let{RoomTypeConverters.epochMillisecondsToInstant(it)}
          // There are seven positional arguments, in ScheduleDayOverrideIntervalEntity's
          // constructor order.
          _item = ScheduleDayOverrideIntervalEntity(_tmpId,_tmpDayOverrideId,_tmpStartMinute,_tmpEndMinute,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the converter classes this DAO needs supplied from outside.
   */
  public companion object {
    /**
     * The list is empty because every conversion above calls RoomTypeConverters directly by its
     * type name, so no converter instance has to be handed in.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
