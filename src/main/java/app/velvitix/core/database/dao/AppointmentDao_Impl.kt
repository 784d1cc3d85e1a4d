/*
 * Maps rows of the appointments table to and from AppointmentEntity for AppointmentDao, using a
 * RoomDatabase for connections. Writes go through two adapters built once in init, an insert and a
 * full-row update, both binding the thirteen columns in one fixed order. Reads prepare a statement
 * on a connection lent by performSuspending for one-shot calls or by createFlow for observed ones,
 * bind arguments in placeholder order, walk the rows with step, and close the statement in
 * finally. UUID and Instant values always pass through RoomTypeConverters, and most queries keep
 * only rows whose deleted_at is NULL.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentSeriesTailRow

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Silences unchecked-cast and deprecation warnings for the whole class, so new warnings of those
 * two kinds in edited code here will not be reported either.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppointmentDao_Impl(
  __db: RoomDatabase,
) : AppointmentDao {
  /**
   * The database that every method passes to performSuspending or createFlow. Connections are
   * borrowed from it per call and never stored in a field, so no statement or connection outlives
   * the method or flow run that prepared it.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT statement text and the binding of an entity to its thirteen placeholders;
   * insert is its only user in this class.
   */
  private val __insertAdapterOfAppointmentEntity: EntityInsertAdapter<AppointmentEntity>

  /**
   * Holds the UPDATE statement text and the binding of an entity to fourteen placeholders, the
   * last of them for the WHERE id match; update is its only user in this class.
   */
  private val __updateAdapterOfAppointmentEntity: EntityDeleteOrUpdateAdapter<AppointmentEntity>
  /**
   * Both adapters are assigned here, during construction, so they exist before any insert or
   * update call can reach them, and the same two objects are reused for every write.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfAppointmentEntity = object : EntityInsertAdapter<AppointmentEntity>() {
      // INSERT OR ABORT: when the new row breaks a constraint of the table, such as a unique key,
      // SQLite aborts this statement, the row is not written and the error surfaces from insert as
      // an exception. The order of the column list here fixes the placeholder numbers that bind
      // must use.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `appointments` (`id`,`client_id`,`starts_at`,`duration_minutes`,`service_name`,`price_minor`,`note`,`planned_package_id`,`series_id`,`status_raw_value`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds placeholders 1 to 13 in exactly the column order of createQuery. UUIDs are stored as
      // text and Instants as Long values, both via RoomTypeConverters, and the read paths reverse
      // this with stringToUuid and epochMillisecondsToInstant. Moving a column in the SQL without
      // moving its bind call would silently store a value under the wrong column whenever the
      // types agree, for example id and client_id, which are both text.
      protected override fun bind(statement: SQLiteStatement, entity: AppointmentEntity) {
        val _tmpId: String = RoomTypeConverters.uuidToString(entity.id)
        statement.bindText(1, _tmpId)
        val _tmpClientId: String = RoomTypeConverters.uuidToString(entity.clientId)
        statement.bindText(2, _tmpClientId)
        val _tmpStartsAt: Long = RoomTypeConverters.instantToEpochMilliseconds(entity.startsAt)
        statement.bindLong(3, _tmpStartsAt)
        // The Int is widened to Long because SQLiteStatement binds integers only as 64-bit values;
        // the read paths narrow it back with toInt.
        statement.bindLong(4, entity.durationMinutes.toLong())
        // Nullable columns get an explicit bindNull, so an absent service name, price or note is
        // stored as SQL NULL, not as empty text or zero.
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
        // The UUID converter is called only for a non-null id, so it never receives null; a
        // missing package id ends up as SQL NULL in column 8.
        val _tmp: java.util.UUID? = entity.plannedPackageId
        val _tmp_1: String? = if (_tmp == null) null else RoomTypeConverters.uuidToString(_tmp)
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_1)
        }
        // Series ids follow the same null rule; getOpenSeriesTailRows later reads this column and
        // maps NULL back to a null series id.
        val _tmp_2: java.util.UUID? = entity.seriesId
        val _tmp_3: String? = if (_tmp_2 == null) null else RoomTypeConverters.uuidToString(_tmp_2)
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_3)
        }
        // The status text is stored unchanged. The queries below match it against the literals
        // 'requested', 'confirmed' and 'completed', so any other spelling written here is passed
        // over by the open and completed filters.
        statement.bindText(10, entity.statusRawValue)
        val _tmpCreatedAt: Long = RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt)
        statement.bindLong(11, _tmpCreatedAt)
        val _tmpUpdatedAt: Long = RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt)
        statement.bindLong(12, _tmpUpdatedAt)
        // A null deletedAt stores NULL, which is what the deleted_at IS NULL filters in the
        // queries below select. A set value hides the row from those queries, while getById,
        // getByIds and observeById still return it.
        val _tmp_4: java.time.Instant? = entity.deletedAt
        val _tmp_5: Long? = if (_tmp_4 == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmp_4)
        if (_tmp_5 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_5)
        }
      }
    }
    this.__updateAdapterOfAppointmentEntity = object : EntityDeleteOrUpdateAdapter<AppointmentEntity>() {
      // UPDATE OR ABORT rewrites every column, including id, of the row whose id equals the
      // fourteenth placeholder. A constraint violation aborts the statement and throws; when no
      // row has that id, nothing changes and no error is raised.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `appointments` SET `id` = ?,`client_id` = ?,`starts_at` = ?,`duration_minutes` = ?,`service_name` = ?,`price_minor` = ?,`note` = ?,`planned_package_id` = ?,`series_id` = ?,`status_raw_value` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

      // Binds the same thirteen values in the same order as the insert adapter, then adds the
      // WHERE value. Each bind body must stay in step with its own column list.
      protected override fun bind(statement: SQLiteStatement, entity: AppointmentEntity) {
        val _tmpId: String = RoomTypeConverters.uuidToString(entity.id)
        statement.bindText(1, _tmpId)
        val _tmpClientId: String = RoomTypeConverters.uuidToString(entity.clientId)
        statement.bindText(2, _tmpClientId)
        val _tmpStartsAt: Long = RoomTypeConverters.instantToEpochMilliseconds(entity.startsAt)
        statement.bindLong(3, _tmpStartsAt)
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
        val _tmp: java.util.UUID? = entity.plannedPackageId
        val _tmp_1: String? = if (_tmp == null) null else RoomTypeConverters.uuidToString(_tmp)
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmp_1)
        }
        val _tmp_2: java.util.UUID? = entity.seriesId
        val _tmp_3: String? = if (_tmp_2 == null) null else RoomTypeConverters.uuidToString(_tmp_2)
        if (_tmp_3 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp_3)
        }
        statement.bindText(10, entity.statusRawValue)
        val _tmpCreatedAt: Long = RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt)
        statement.bindLong(11, _tmpCreatedAt)
        val _tmpUpdatedAt: Long = RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt)
        statement.bindLong(12, _tmpUpdatedAt)
        val _tmp_4: java.time.Instant? = entity.deletedAt
        val _tmp_5: Long? = if (_tmp_4 == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmp_4)
        if (_tmp_5 == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmp_5)
        }
        // Placeholder 14 repeats entity.id for the WHERE clause. Because the SET value for id
        // comes from the same field, an update never changes a row's id and cannot move data under
        // another key.
        val _tmp_6: String = RoomTypeConverters.uuidToString(entity.id)
        statement.bindText(14, _tmp_6)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction (read-only false, transaction
   * true), so a failed statement leaves nothing behind. The Unit result means callers learn of a
   * conflict only through the thrown exception.
   */
  public override suspend fun insert(entity: AppointmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppointmentEntity.insert(_connection, entity)
  }

  /**
   * Returns the number of rows the UPDATE changed, as counted by the adapter's handle. It is 0
   * when no row has entity.id, so a caller can detect an update of a missing appointment without
   * reading it first.
   */
  public override suspend fun update(entity: AppointmentEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAppointmentEntity.handle(_connection, entity)
  }

  /**
   * The SQL is built on every call because the number of placeholders follows the list size: for
   * three ids, appendPlaceholders writes three question marks separated by commas, giving IN
   * (?,?,?). The result is sorted by the stored id text, not by the order of the input list, and
   * ids with no row are simply absent.
   */
  public override suspend fun getByIds(ids: List<java.util.UUID>): List<AppointmentEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM appointments WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY id ASC")
    val _sql: String = _stringBuilder.toString()
    // Uses a read-only connection and no transaction. The block returns the finished list, so no
    // statement state escapes the call.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when binding, a converter or step throws, so a
      // malformed row cannot leave the prepared statement open.
      try {
        // Arguments are numbered from 1 in list order. A duplicated id is bound twice, but IN
        // still matches each row once, so the result does not repeat a row because of it; an empty
        // list binds nothing.
        var _argIndex: Int = 1
        for (_item: java.util.UUID in ids) {
          val _tmp: String = RoomTypeConverters.uuidToString(_item)
          _stmt.bindText(_argIndex, _tmp)
          _argIndex++
        }
        // Columns are looked up by name because the query uses SELECT *, so the physical column
        // order of the table does not matter. A column missing from the table makes this throw
        // before any row is read.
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
        // Each step moves to the next result row and returns false after the last one, so a query
        // with no matches yields an empty list, never null.
        while (_stmt.step()) {
          val _item_1: AppointmentEntity
          val _tmpId: java.util.UUID
          val _tmp_1: String
          // id and client_id are read without an isNull check, matching the non-null UUID fields
          // they fill in the entity.
          _tmp_1 = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpClientId: java.util.UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpStartsAt: java.time.Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpDurationMinutes: Int
          // The stored integer is read as Long and narrowed with toInt, which keeps only the low
          // 32 bits. Values written by insert or update came from an Int, so they round-trip
          // unchanged.
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          // Each nullable column is checked with isNull first, so SQL NULL becomes Kotlin null
          // instead of being read as text or a number.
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
          // The converter runs only on non-null text, mirroring the bind side, so stringToUuid
          // never sees a NULL package id.
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_5: String
            _tmp_5 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_5)
          }
          // status_raw_value is read as non-null text with no mapping, exactly as the adapters
          // stored it.
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_8: Long
            _tmp_8 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_8)
          }
          // Arguments are passed by position in AppointmentEntity's parameter order. Several
          // neighbours share a type: id and clientId are both UUID, serviceName and note are both
          // String?, createdAt and updatedAt are both Instant. Reordering the entity's constructor
          // without changing this call would still compile and swap those values.
          _item_1 = AppointmentEntity(_tmpId,_tmpClientId,_tmpStartsAt,_tmpDurationMinutes,_tmpServiceName,_tmpPriceMinor,_tmpNote,_tmpPlannedPackageId,_tmpSeriesId,_tmpStatusRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row mapping as getByIds but for one id. LIMIT 1 stops SQLite after the first
   * match, and there is no deleted_at filter, so an appointment with deleted_at set is still
   * returned.
   */
  public override suspend fun getById(id: java.util.UUID): AppointmentEntity? {
    val _sql: String = "SELECT * FROM appointments WHERE id = ? LIMIT 1"
    // Uses a read-only connection without a transaction, since a single SELECT reads its row
    // atomically.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The UUID is converted to the same text form the adapters store, which is what lets the
        // id = ? comparison match.
        val _tmp: String = RoomTypeConverters.uuidToString(id)
        _stmt.bindText(1, _tmp)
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
        // A false first step means no row has this id, and the method returns null instead of
        // throwing.
        val _result: AppointmentEntity?
        if (_stmt.step()) {
          val _tmpId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpClientId: java.util.UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpStartsAt: java.time.Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_5: String
            _tmp_5 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_5)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_8: Long
            _tmp_8 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_8)
          }
          _result = AppointmentEntity(_tmpId,_tmpClientId,_tmpStartsAt,_tmpDurationMinutes,_tmpServiceName,_tmpPriceMinor,_tmpNote,_tmpPlannedPackageId,_tmpSeriesId,_tmpStatusRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow instead of suspending. createFlow watches the appointments table, runs the
   * block when the Flow is collected and again whenever Room reports that table changed, and each
   * run emits the latest row or null. No deletion filter applies, so a row whose deleted_at gets
   * set keeps being emitted with that timestamp.
   */
  public override fun observeById(id: java.util.UUID): Flow<AppointmentEntity?> {
    val _sql: String = "SELECT * FROM appointments WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("appointments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // A new statement is prepared on each run of the block and closed in its finally, so nothing
      // carries over between emissions. The captured id is rebound every time, so every emission
      // queries the same appointment.
      try {
        val _tmp: String = RoomTypeConverters.uuidToString(id)
        _stmt.bindText(1, _tmp)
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
        val _result: AppointmentEntity?
        if (_stmt.step()) {
          val _tmpId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpClientId: java.util.UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpStartsAt: java.time.Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_5: String
            _tmp_5 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_5)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_8: Long
            _tmp_8 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_8)
          }
          _result = AppointmentEntity(_tmpId,_tmpClientId,_tmpStartsAt,_tmpDurationMinutes,_tmpServiceName,_tmpPriceMinor,_tmpNote,_tmpPlannedPackageId,_tmpSeriesId,_tmpStatusRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits, after every change to the appointments table, the visible appointments whose start
   * falls in the half-open window. If the two bound values are 1000 and 2000, a row with starts_at
   * 1000 is included and one at 2000 is left for the next window, so adjacent windows never share
   * a row. Ties on starts_at are ordered by created_at and then by id.
   */
  public override fun observeVisibleInWindow(startInclusive: java.time.Instant, endExclusive: java.time.Instant): Flow<List<AppointmentEntity>> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE deleted_at IS NULL\n" +
        "          AND starts_at >= ?\n" +
        "          AND starts_at < ?\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return createFlow(__db, false, arrayOf("appointments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bindings follow placeholder order: 1 is the inclusive start and 2 the exclusive end. An
        // end at or before the start matches no row, and the Flow emits an empty list.
        var _argIndex: Int = 1
        val _tmpStartInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive)
        _argIndex = 2
        val _tmpEndExclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(endExclusive)
        _stmt.bindLong(_argIndex, _tmpEndExclusive)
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
          val _tmpId: java.util.UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartsAt: java.time.Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_3: String
            _tmp_3 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_3)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_7: Long
            _tmp_7 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          }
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
   * Counts completed appointments whose start lies in [startInclusive, endExclusive) as the sum of
   * two subqueries: rows with deleted_at NULL and rows with deleted_at set. Together they count
   * every completed row in the window whatever its deletion state; with 3 visible and 2 deleted
   * completed rows, the Flow emits 5.
   */
  public override fun observeCompletedCountForAccounting(startInclusive: java.time.Instant, endExclusive: java.time.Instant): Flow<Long> {
    val _sql: String = "\n" +
        "        SELECT (\n" +
        "            SELECT COUNT(*)\n" +
        "            FROM appointments\n" +
        "            WHERE deleted_at IS NULL\n" +
        "              AND status_raw_value = 'completed'\n" +
        "              AND starts_at >= ?\n" +
        "              AND starts_at < ?\n" +
        "        ) + (\n" +
        "            SELECT COUNT(*)\n" +
        "            FROM appointments\n" +
        "            WHERE deleted_at IS NOT NULL\n" +
        "              AND status_raw_value = 'completed'\n" +
        "              AND starts_at >= ?\n" +
        "              AND starts_at < ?\n" +
        "        )\n" +
        "        "
    // The Flow watches only the appointments table. Setting or clearing deleted_at moves a row
    // between the two subqueries, so the sum stays the same, while a status change to or from
    // 'completed' changes it.
    return createFlow(__db, false, arrayOf("appointments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The SQL holds four placeholders, two per subquery, so start and end are each converted
        // and bound twice: start at 1 and 3, end at 2 and 4. SQLite treats unbound parameters as
        // NULL, so binding only the first pair would make the second subquery count zero rows.
        var _argIndex: Int = 1
        val _tmpStartInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive)
        _argIndex = 2
        val _tmpEndExclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(endExclusive)
        _stmt.bindLong(_argIndex, _tmpEndExclusive)
        _argIndex = 3
        val _tmpStartInclusive_1: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive_1)
        _argIndex = 4
        val _tmpEndExclusive_1: Long = RoomTypeConverters.instantToEpochMilliseconds(endExclusive)
        _stmt.bindLong(_argIndex, _tmpEndExclusive_1)
        val _result: Long
        // A SELECT of one expression yields exactly one row, and a sum of two COUNTs is never
        // NULL, so the 0L branch only covers a missing row.
        if (_stmt.step()) {
          val _tmp: Long
          // Index 0 is the only result column, the unnamed sum, so no name lookup is used.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot twin of observeVisibleInWindow, with the same SQL, bounds and ordering, run on a
   * read-only connection without a transaction. The two SQL texts must be changed together, or a
   * screen built from the Flow and one built from this call would disagree.
   */
  public override suspend fun getVisibleInWindow(startInclusive: java.time.Instant, endExclusive: java.time.Instant): List<AppointmentEntity> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE deleted_at IS NULL\n" +
        "          AND starts_at >= ?\n" +
        "          AND starts_at < ?\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Both bounds go through the same converter used for starts_at on write, so the
        // comparisons are made between values in the same stored form.
        var _argIndex: Int = 1
        val _tmpStartInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive)
        _argIndex = 2
        val _tmpEndExclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(endExclusive)
        _stmt.bindLong(_argIndex, _tmpEndExclusive)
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
          val _tmpId: java.util.UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartsAt: java.time.Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_3: String
            _tmp_3 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_3)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_7: Long
            _tmp_7 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          }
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
   * Emits the visible appointments of one client with no time bound, so the client's whole past
   * and future arrive in one list ordered by start, then created_at, then id. A client id with no
   * rows emits an empty list.
   */
  public override fun observeVisibleForClient(clientId: java.util.UUID): Flow<List<AppointmentEntity>> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE client_id = ?\n" +
        "          AND deleted_at IS NULL\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return createFlow(__db, false, arrayOf("appointments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // client_id is compared as text, so the id must be converted with the same uuidToString
        // used when the row was written.
        val _tmp: String = RoomTypeConverters.uuidToString(clientId)
        _stmt.bindText(1, _tmp)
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
          val _tmpId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpClientId: java.util.UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpStartsAt: java.time.Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_5: String
            _tmp_5 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_5)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_8: Long
            _tmp_8 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_8)
          }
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
   * Suspending, single-read form of observeVisibleForClient with identical SQL. The result shows
   * the table at the moment of the call and is not refreshed later.
   */
  public override suspend fun getVisibleForClient(clientId: java.util.UUID): List<AppointmentEntity> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE client_id = ?\n" +
        "          AND deleted_at IS NULL\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The client id is the only bound argument. No time window is bound, so the list grows
        // with the client's history.
        val _tmp: String = RoomTypeConverters.uuidToString(clientId)
        _stmt.bindText(1, _tmp)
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
          val _tmpId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpClientId: java.util.UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpStartsAt: java.time.Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_5: String
            _tmp_5 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_5)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_8: Long
            _tmp_8 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_8)
          }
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
   * Selects visible appointments that start before tomorrowEndExclusive and are either still open
   * ('requested' or 'confirmed') or start inside today's window. With today as [T0, T1) and
   * tomorrow ending at T2: a confirmed visit from last week is kept, an open one tomorrow is kept
   * and a completed one today is kept. A completed one yesterday or tomorrow is dropped, and
   * nothing at or after T2 appears.
   */
  public override suspend fun getTodayTimeline(
    todayStartInclusive: java.time.Instant,
    todayEndExclusive: java.time.Instant,
    tomorrowEndExclusive: java.time.Instant,
  ): List<AppointmentEntity> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE deleted_at IS NULL\n" +
        "          AND starts_at < ?\n" +
        "          AND (\n" +
        "              status_raw_value IN ('requested', 'confirmed')\n" +
        "              OR (\n" +
        "                  starts_at >= ?\n" +
        "                  AND starts_at < ?\n" +
        "              )\n" +
        "          )\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order follows the SQL, not the parameter list: the first placeholder is the
        // tomorrow cutoff, then today's start and end. Reordering the WHERE clause requires moving
        // these binds too, or the cutoff and the window would be swapped without any error.
        var _argIndex: Int = 1
        val _tmpTomorrowEndExclusive: Long =
            RoomTypeConverters.instantToEpochMilliseconds(tomorrowEndExclusive)
        _stmt.bindLong(_argIndex, _tmpTomorrowEndExclusive)
        _argIndex = 2
        val _tmpTodayStartInclusive: Long =
            RoomTypeConverters.instantToEpochMilliseconds(todayStartInclusive)
        _stmt.bindLong(_argIndex, _tmpTodayStartInclusive)
        _argIndex = 3
        val _tmpTodayEndExclusive: Long =
            RoomTypeConverters.instantToEpochMilliseconds(todayEndExclusive)
        _stmt.bindLong(_argIndex, _tmpTodayEndExclusive)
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
        // Rows are added in SQL order, so open rows from earlier days come before today's rows
        // because they start earlier.
        val _result: MutableList<AppointmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppointmentEntity
          val _tmpId: java.util.UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartsAt: java.time.Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_3: String
            _tmp_3 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_3)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_7: Long
            _tmp_7 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          }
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
   * Returns only series_id and starts_at of open, visible appointments that start at or after
   * startInclusive, sorted by start alone. Rows without a series are not filtered out and arrive
   * with a null seriesId. Rows with equal starts_at have no further ordering, so their relative
   * order is not fixed.
   */
  public override suspend fun getOpenSeriesTailRows(startInclusive: java.time.Instant): List<AppointmentSeriesTailRow> {
    val _sql: String = "\n" +
        "        SELECT series_id AS seriesId, starts_at AS startsAt FROM appointments\n" +
        "        WHERE deleted_at IS NULL\n" +
        "          AND status_raw_value IN ('requested', 'confirmed')\n" +
        "          AND starts_at >= ?\n" +
        "        ORDER BY starts_at ASC\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpStartInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive)
        // The positions come from the SELECT list, series_id first and starts_at second, not from
        // a name lookup. Changing the order of those two columns in the SQL requires changing
        // these indices.
        val _columnIndexOfSeriesId: Int = 0
        val _columnIndexOfStartsAt: Int = 1
        val _result: MutableList<AppointmentSeriesTailRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppointmentSeriesTailRow
          // A NULL series_id becomes null without a call to the converter.
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp: String
            _tmp = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp)
          }
          val _tmpStartsAt: java.time.Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          // AppointmentSeriesTailRow takes the series id first and the start second, the same
          // order as the two columns read above.
          _item = AppointmentSeriesTailRow(_tmpSeriesId,_tmpStartsAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers whether any visible open appointment starts at or after startInclusive. EXISTS lets
   * SQLite stop at the first match, so this is cheaper than getOpenStartingAtOrAfter when only a
   * yes or no is needed. Both use the same WHERE clause, so they agree on the same data.
   */
  public override suspend fun hasOpenStartingAtOrAfter(startInclusive: java.time.Instant): Boolean {
    val _sql: String = "\n" +
        "        SELECT EXISTS(\n" +
        "            SELECT 1 FROM appointments\n" +
        "            WHERE deleted_at IS NULL\n" +
        "              AND status_raw_value IN ('requested', 'confirmed')\n" +
        "              AND starts_at >= ?\n" +
        "        )\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpStartInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive)
        val _result: Boolean
        // EXISTS returns one row holding 0 or 1, so the false branch only covers a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          // Any non-zero value counts as true; EXISTS yields 1 on a match.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns open, visible appointments that start in the half-open window [startInclusive,
   * endExclusive) as full rows, in the shared start, created_at, id order. Unlike
   * getTodayTimeline, open rows from before the window are not included.
   */
  public override suspend fun getOpenCandidatesStartingInWindow(startInclusive: java.time.Instant,
      endExclusive: java.time.Instant): List<AppointmentEntity> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE deleted_at IS NULL\n" +
        "          AND status_raw_value IN ('requested', 'confirmed')\n" +
        "          AND starts_at >= ?\n" +
        "          AND starts_at < ?\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Start binds to placeholder 1 and end to placeholder 2, matching the >= and < conditions
        // in that order.
        var _argIndex: Int = 1
        val _tmpStartInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive)
        _argIndex = 2
        val _tmpEndExclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(endExclusive)
        _stmt.bindLong(_argIndex, _tmpEndExclusive)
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
          val _tmpId: java.util.UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartsAt: java.time.Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_3: String
            _tmp_3 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_3)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_7: Long
            _tmp_7 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          }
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
   * Uses the same filter as hasOpenStartingAtOrAfter and getOpenSeriesTailRows, but returns full
   * rows ordered by start, created_at and id. There is no upper bound, so every open appointment
   * from startInclusive onward is loaded into one list.
   */
  public override suspend fun getOpenStartingAtOrAfter(startInclusive: java.time.Instant): List<AppointmentEntity> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE deleted_at IS NULL\n" +
        "          AND status_raw_value IN ('requested', 'confirmed')\n" +
        "          AND starts_at >= ?\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpStartInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(startInclusive)
        _stmt.bindLong(_argIndex, _tmpStartInclusive)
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
          val _tmpId: java.util.UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartsAt: java.time.Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_3: String
            _tmp_3 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_3)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_7: Long
            _tmp_7 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          }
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
   * Returns open, visible appointments that start at or before endInclusive, with no lower bound.
   * The comparison is <=, so a row whose starts_at equals the bound is included, unlike the
   * exclusive ends of the window queries. With the bound at 2000, rows at 1999 and 2000 qualify
   * and 2001 does not.
   */
  public override suspend fun getOpenCandidatesStartingAtOrBefore(endInclusive: java.time.Instant): List<AppointmentEntity> {
    val _sql: String = "\n" +
        "        SELECT * FROM appointments\n" +
        "        WHERE deleted_at IS NULL\n" +
        "          AND status_raw_value IN ('requested', 'confirmed')\n" +
        "          AND starts_at <= ?\n" +
        "        ORDER BY starts_at ASC, created_at ASC, id ASC\n" +
        "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpEndInclusive: Long = RoomTypeConverters.instantToEpochMilliseconds(endInclusive)
        _stmt.bindLong(_argIndex, _tmpEndInclusive)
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
        // Open rows from any point in the past up to the bound arrive here, oldest first, so the
        // list keeps growing while overdue rows stay open.
        while (_stmt.step()) {
          val _item: AppointmentEntity
          val _tmpId: java.util.UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: java.util.UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartsAt: java.time.Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfStartsAt)
          _tmpStartsAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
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
          val _tmpPlannedPackageId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfPlannedPackageId)) {
            _tmpPlannedPackageId = null
          } else {
            val _tmp_3: String
            _tmp_3 = _stmt.getText(_columnIndexOfPlannedPackageId)
            _tmpPlannedPackageId = RoomTypeConverters.stringToUuid(_tmp_3)
          }
          val _tmpSeriesId: java.util.UUID?
          if (_stmt.isNull(_columnIndexOfSeriesId)) {
            _tmpSeriesId = null
          } else {
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfSeriesId)
            _tmpSeriesId = RoomTypeConverters.stringToUuid(_tmp_4)
          }
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: java.time.Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: java.time.Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpDeletedAt: java.time.Instant?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            val _tmp_7: Long
            _tmp_7 = _stmt.getLong(_columnIndexOfDeletedAt)
            _tmpDeletedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          }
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
   * Sets only updated_at on the row with this id, on a writable connection inside a transaction,
   * and returns how many rows changed. deleted_at is not checked, so rows marked deleted are
   * touched too, and the value is written as given, even if it is earlier than the stored one.
   */
  public override suspend fun touchUpdatedAt(id: java.util.UUID, updatedAt: java.time.Instant): Int {
    val _sql: String = "UPDATE appointments SET updated_at = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder 1 is the new timestamp and placeholder 2 the id, following SET before WHERE
        // in the SQL.
        var _argIndex: Int = 1
        val _tmpUpdatedAt: Long = RoomTypeConverters.instantToEpochMilliseconds(updatedAt)
        _stmt.bindLong(_argIndex, _tmpUpdatedAt)
        _argIndex = 2
        val _tmp: String = RoomTypeConverters.uuidToString(id)
        _stmt.bindText(_argIndex, _tmp)
        // step runs the UPDATE. Its Boolean result is ignored because an UPDATE produces no result
        // rows.
        _stmt.step()
        // getTotalChangedRows reads SQLite's change count for the last statement on this
        // connection, so it must run here, before any other statement uses the connection. It
        // gives 0 when no row had the id.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list, so the database has no converter instances to supply to this class;
   * every conversion above goes through direct calls on RoomTypeConverters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
