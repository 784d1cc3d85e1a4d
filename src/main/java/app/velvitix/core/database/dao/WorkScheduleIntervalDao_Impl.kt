/*
 * Implements the Room data access object for the `work_schedule_intervals` table, turning
 * `WorkScheduleIntervalEntity` values into rows and back. Writes go through two adapters built
 * once in `init`. Reads prepare their own statements, find each column's index by name, step
 * through the rows, and rebuild entities. Every read and write converts UUIDs to and from text,
 * and instants to and from epoch milliseconds, through `RoomTypeConverters`, so stored values and
 * query parameters share one text and number form. One-shot calls run through `performSuspending`,
 * while the observe methods return Flows from `createFlow` that run the query again whenever the
 * table changes.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * These suppressions cover the underscore-prefixed locals and the explicit `public` modifiers used
 * throughout the class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
class WorkScheduleIntervalDao_Impl(
  __db: RoomDatabase,
) : WorkScheduleIntervalDao {
  /**
   * The single database handle that every query, write and Flow in this class runs against; it is
   * assigned once in `init`.
   */
  private val __db: RoomDatabase

  /**
   * Writes one full row per entity. `OR ABORT` makes any constraint conflict throw instead of
   * replacing or skipping the existing row.
   */
  private val __insertAdapterOfWorkScheduleIntervalEntity:
      EntityInsertAdapter<WorkScheduleIntervalEntity>

  /**
   * Rewrites every column of the row whose `id` equals the entity's `id`; its `handle` result is
   * the number of rows changed.
   */
  private val __updateAdapterOfWorkScheduleIntervalEntity:
      EntityDeleteOrUpdateAdapter<WorkScheduleIntervalEntity>

  /**
   * Both adapters capture nothing from the instance, so the order of these assignments does not
   * matter, but all three fields must be set before any DAO method runs.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfWorkScheduleIntervalEntity = object :
        EntityInsertAdapter<WorkScheduleIntervalEntity>() {
      // The column order in this statement fixes the parameter positions 1 to 8 used by `bind`
      // below; adding or moving a column means changing both together.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `work_schedule_intervals` (`id`,`schedule_version_id`,`weekday_raw_value`,`start_minute`,`end_minute`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?)"

      // UUIDs are bound as text, `Int` minutes are widened to `Long`, and instants become epoch
      // milliseconds, which is the same encoding the read paths decode.
      protected override fun bind(statement: SQLiteStatement, entity: WorkScheduleIntervalEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.scheduleVersionId))
        statement.bindText(3, entity.weekdayRawValue)
        statement.bindLong(4, entity.startMinute.toLong())
        statement.bindLong(5, entity.endMinute.toLong())
        statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(7, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        // A null `deletedAt` is stored as SQL NULL, which is the condition the active-interval
        // queries match with `deleted_at IS NULL`. A set instant is stored as its epoch
        // milliseconds.
        val _tmpDeletedAt: Instant? = entity.deletedAt
        val _tmp: Long? = if (_tmpDeletedAt == null) null else
            RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt)
        if (_tmp == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp)
        }
      }
    }
    this.__updateAdapterOfWorkScheduleIntervalEntity = object :
        EntityDeleteOrUpdateAdapter<WorkScheduleIntervalEntity>() {
      // `id` appears both in SET and in WHERE. The same entity `id` is bound to both, so the key
      // is written back unchanged and only the other columns really change.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `work_schedule_intervals` SET `id` = ?,`schedule_version_id` = ?,`weekday_raw_value` = ?,`start_minute` = ?,`end_minute` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

      // Parameters 1 to 8 repeat the insert binding exactly; the only addition is parameter 9 for
      // the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: WorkScheduleIntervalEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.scheduleVersionId))
        statement.bindText(3, entity.weekdayRawValue)
        statement.bindLong(4, entity.startMinute.toLong())
        statement.bindLong(5, entity.endMinute.toLong())
        statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(7, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        val _tmpDeletedAt: Instant? = entity.deletedAt
        val _tmp: Long? = if (_tmpDeletedAt == null) null else
            RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt)
        if (_tmp == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp)
        }
        // This is the WHERE parameter. If no stored row has this id, the update touches nothing
        // and `update` returns 0.
        statement.bindText(9, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction. A constraint conflict from `OR ABORT`
   * surfaces here as an exception, and nothing is returned on success.
   */
  public override suspend fun insert(entity: WorkScheduleIntervalEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfWorkScheduleIntervalEntity.insert(_connection, entity)
  }

  /**
   * Returns the number of rows changed: 0 when the entity's id is missing from the table, which
   * lets callers detect an update of a row that was never inserted.
   */
  public override suspend fun update(entity: WorkScheduleIntervalEntity): Int = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfWorkScheduleIntervalEntity.handle(_connection, entity)
  }

  /**
   * Runs read-only and outside a transaction. It does not filter on `deleted_at`, so a
   * soft-deleted row is still returned; null means no row has this id at all.
   */
  public override suspend fun getById(id: UUID): WorkScheduleIntervalEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM work_schedule_intervals WHERE id = ? LIMIT 1"
    // Each call prepares a new statement, and the `finally` block closes it even when a column
    // lookup or conversion throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The id is bound through the same converter used on insert, so the text compared in SQL
      // matches the stored text exactly.
      _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
      // Column positions are looked up by name once, before stepping. A missing column throws
      // here, so a schema mismatch fails at once instead of reading the wrong field.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfScheduleVersionId: Int = getColumnIndexOrThrow(_stmt, "schedule_version_id")
      val _columnIndexOfWeekdayRawValue: Int = getColumnIndexOrThrow(_stmt, "weekday_raw_value")
      val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
      val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: WorkScheduleIntervalEntity?
      if (_stmt.step()) {
        val _tmpId: UUID
        val _tmpIdText: String
        _tmpIdText = _stmt.getText(_columnIndexOfId)
        _tmpId = RoomTypeConverters.stringToUuid(_tmpIdText)
        val _tmpScheduleVersionId: UUID
        val _tmpScheduleVersionIdText: String
        _tmpScheduleVersionIdText = _stmt.getText(_columnIndexOfScheduleVersionId)
        _tmpScheduleVersionId = RoomTypeConverters.stringToUuid(_tmpScheduleVersionIdText)
        val _tmpWeekdayRawValue: String
        _tmpWeekdayRawValue = _stmt.getText(_columnIndexOfWeekdayRawValue)
        val _tmpStartMinute: Int
        // Minutes were widened from `Int` on write, so narrowing with `toInt` gives back the value
        // that was written.
        _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
        val _tmpEndMinute: Int
        _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
        val _tmpCreatedAt: Instant
        val _tmp: Long
        _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp)
        val _tmpUpdatedAt: Instant
        val _tmp_1: Long
        _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
        val _tmpDeletedAt: Instant?
        val _tmp_2: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
        _result = WorkScheduleIntervalEntity(
          id = _tmpId,
          scheduleVersionId = _tmpScheduleVersionId,
          weekdayRawValue = _tmpWeekdayRawValue,
          startMinute = _tmpStartMinute,
          endMinute = _tmpEndMinute,
          createdAt = _tmpCreatedAt,
          updatedAt = _tmpUpdatedAt,
          deletedAt = _tmpDeletedAt,
        )
      } else {
        _result = null
      }
      // The last expression of the lambda is what `performSuspending` returns to the caller.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * This is the Flow form of `getById`. It runs the same query when collected and again after
   * every change to the table, and emits null while no row has the id. It also includes
   * soft-deleted rows.
   */
  public override fun observeById(id: UUID): Flow<WorkScheduleIntervalEntity?> {
    // The SQL string is built once; only the statement is prepared again on each run of the Flow
    // block.
    val _sql: String = "SELECT * FROM work_schedule_intervals WHERE id = ? LIMIT 1"
    // Passing `false` means each run happens outside a transaction. Any write to
    // `work_schedule_intervals`, even one to another id, triggers a new query and a new emission.
    return createFlow(__db, false, arrayOf("work_schedule_intervals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleVersionId: Int = getColumnIndexOrThrow(_stmt,
            "schedule_version_id")
        val _columnIndexOfWeekdayRawValue: Int = getColumnIndexOrThrow(_stmt, "weekday_raw_value")
        val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: WorkScheduleIntervalEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmpIdText: String
          _tmpIdText = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmpIdText)
          val _tmpScheduleVersionId: UUID
          val _tmpScheduleVersionIdText: String
          _tmpScheduleVersionIdText = _stmt.getText(_columnIndexOfScheduleVersionId)
          _tmpScheduleVersionId = RoomTypeConverters.stringToUuid(_tmpScheduleVersionIdText)
          val _tmpWeekdayRawValue: String
          _tmpWeekdayRawValue = _stmt.getText(_columnIndexOfWeekdayRawValue)
          val _tmpStartMinute: Int
          _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
          val _tmpEndMinute: Int
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
          val _tmpCreatedAt: Instant
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp)
          val _tmpUpdatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpDeletedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          _result = WorkScheduleIntervalEntity(
            id = _tmpId,
            scheduleVersionId = _tmpScheduleVersionId,
            weekdayRawValue = _tmpWeekdayRawValue,
            startMinute = _tmpStartMinute,
            endMinute = _tmpEndMinute,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          )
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
   * Emits the non-deleted intervals of one schedule version, in a stable order, each time the
   * table changes; an empty list means the version has no active intervals.
   */
  public override fun observeActiveForVersion(scheduleVersionId: UUID):
      Flow<List<WorkScheduleIntervalEntity>> {
    // `weekday_raw_value` is text, so the ordering follows text comparison, not any calendar
    // order. The later keys break ties: two rows sit in an arbitrary relative order only if all
    // five sorted columns are equal.
    val _sql: String =
        "\n        SELECT * FROM work_schedule_intervals\n        WHERE schedule_version_id = ?\n          AND deleted_at IS NULL\n        ORDER BY weekday_raw_value ASC, start_minute ASC, end_minute ASC, created_at ASC, id ASC\n        "
    return createFlow(__db, false, arrayOf("work_schedule_intervals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only parameter is the version id. The `deleted_at IS NULL` filter needs no binding
        // because it is fixed in the SQL.
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(scheduleVersionId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfScheduleVersionId: Int = getColumnIndexOrThrow(_stmt,
            "schedule_version_id")
        val _columnIndexOfWeekdayRawValue: Int = getColumnIndexOrThrow(_stmt, "weekday_raw_value")
        val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
        val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        // The list starts empty, so when no row matches the Flow emits an empty list, never null.
        val _result: MutableList<WorkScheduleIntervalEntity> = mutableListOf()
        // Each `step` moves to the next matching row in the ORDER BY sequence, and the loop ends
        // when `step` returns false.
        while (_stmt.step()) {
          val _item: WorkScheduleIntervalEntity
          val _tmpId: UUID
          val _tmpIdText: String
          _tmpIdText = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmpIdText)
          val _tmpScheduleVersionId: UUID
          val _tmpScheduleVersionIdText: String
          _tmpScheduleVersionIdText = _stmt.getText(_columnIndexOfScheduleVersionId)
          _tmpScheduleVersionId = RoomTypeConverters.stringToUuid(_tmpScheduleVersionIdText)
          val _tmpWeekdayRawValue: String
          _tmpWeekdayRawValue = _stmt.getText(_columnIndexOfWeekdayRawValue)
          val _tmpStartMinute: Int
          _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
          val _tmpEndMinute: Int
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
          val _tmpCreatedAt: Instant
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp)
          val _tmpUpdatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpDeletedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          _item = WorkScheduleIntervalEntity(
            id = _tmpId,
            scheduleVersionId = _tmpScheduleVersionId,
            weekdayRawValue = _tmpWeekdayRawValue,
            startMinute = _tmpStartMinute,
            endMinute = _tmpEndMinute,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          )
          // Rows are appended in cursor order, so the list keeps exactly the ordering from the
          // SQL.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot, read-only copy of `observeActiveForVersion`. Its SQL string must stay identical to
   * that one so both return the same rows in the same order.
   */
  public override suspend fun getActiveForVersion(scheduleVersionId: UUID):
      List<WorkScheduleIntervalEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "\n        SELECT * FROM work_schedule_intervals\n        WHERE schedule_version_id = ?\n          AND deleted_at IS NULL\n        ORDER BY weekday_raw_value ASC, start_minute ASC, end_minute ASC, created_at ASC, id ASC\n        "
    // The statement is prepared inside the `performSuspending` block, so it uses the connection
    // Room lends for this call only.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The version id is bound through the same UUID-to-text converter used when
      // `schedule_version_id` was written.
      _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(scheduleVersionId))
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfScheduleVersionId: Int = getColumnIndexOrThrow(_stmt,
          "schedule_version_id")
      val _columnIndexOfWeekdayRawValue: Int = getColumnIndexOrThrow(_stmt, "weekday_raw_value")
      val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
      val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: MutableList<WorkScheduleIntervalEntity> = mutableListOf()
      // The decoding below must keep the same per-column conversions as the other read methods,
      // since all of them build the same entity from the same columns.
      while (_stmt.step()) {
        val _item: WorkScheduleIntervalEntity
        val _tmpId: UUID
        val _tmpIdText: String
        _tmpIdText = _stmt.getText(_columnIndexOfId)
        _tmpId = RoomTypeConverters.stringToUuid(_tmpIdText)
        val _tmpScheduleVersionId: UUID
        val _tmpScheduleVersionIdText: String
        _tmpScheduleVersionIdText = _stmt.getText(_columnIndexOfScheduleVersionId)
        _tmpScheduleVersionId = RoomTypeConverters.stringToUuid(_tmpScheduleVersionIdText)
        val _tmpWeekdayRawValue: String
        _tmpWeekdayRawValue = _stmt.getText(_columnIndexOfWeekdayRawValue)
        val _tmpStartMinute: Int
        _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
        val _tmpEndMinute: Int
        _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
        val _tmpCreatedAt: Instant
        val _tmp: Long
        _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp)
        val _tmpUpdatedAt: Instant
        val _tmp_1: Long
        _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
        val _tmpDeletedAt: Instant?
        val _tmp_2: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
        _item = WorkScheduleIntervalEntity(
          id = _tmpId,
          scheduleVersionId = _tmpScheduleVersionId,
          weekdayRawValue = _tmpWeekdayRawValue,
          startMinute = _tmpStartMinute,
          endMinute = _tmpEndMinute,
          createdAt = _tmpCreatedAt,
          updatedAt = _tmpUpdatedAt,
          deletedAt = _tmpDeletedAt,
        )
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns every row in the table, including soft-deleted ones and rows of every schedule
   * version. It orders by creation time, then by id text when two rows share a creation time.
   */
  public override suspend fun getAll(): List<WorkScheduleIntervalEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM work_schedule_intervals ORDER BY created_at ASC, id ASC"
    // This query binds no parameters, so the statement is read straight after column lookup; the
    // `finally` below still closes it on error.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfScheduleVersionId: Int = getColumnIndexOrThrow(_stmt,
          "schedule_version_id")
      val _columnIndexOfWeekdayRawValue: Int = getColumnIndexOrThrow(_stmt, "weekday_raw_value")
      val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
      val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: MutableList<WorkScheduleIntervalEntity> = mutableListOf()
      // Reads until `step` returns false; an empty table gives an empty list.
      while (_stmt.step()) {
        val _item: WorkScheduleIntervalEntity
        val _tmpId: UUID
        val _tmpIdText: String
        _tmpIdText = _stmt.getText(_columnIndexOfId)
        _tmpId = RoomTypeConverters.stringToUuid(_tmpIdText)
        val _tmpScheduleVersionId: UUID
        val _tmpScheduleVersionIdText: String
        _tmpScheduleVersionIdText = _stmt.getText(_columnIndexOfScheduleVersionId)
        _tmpScheduleVersionId = RoomTypeConverters.stringToUuid(_tmpScheduleVersionIdText)
        val _tmpWeekdayRawValue: String
        _tmpWeekdayRawValue = _stmt.getText(_columnIndexOfWeekdayRawValue)
        val _tmpStartMinute: Int
        _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
        val _tmpEndMinute: Int
        _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
        val _tmpCreatedAt: Instant
        val _tmp: Long
        _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp)
        val _tmpUpdatedAt: Instant
        val _tmp_1: Long
        _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
        val _tmpDeletedAt: Instant?
        val _tmp_2: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_2 = null
        } else {
          _tmp_2 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
        _item = WorkScheduleIntervalEntity(
          id = _tmpId,
          scheduleVersionId = _tmpScheduleVersionId,
          weekdayRawValue = _tmpWeekdayRawValue,
          startMinute = _tmpStartMinute,
          endMinute = _tmpEndMinute,
          createdAt = _tmpCreatedAt,
          updatedAt = _tmpUpdatedAt,
          deletedAt = _tmpDeletedAt,
        )
        _result.add(_item)
      }
      // The filled list is returned as is from the `performSuspending` block.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports that no converter instances need to be supplied to this DAO; the conversions are
   * called directly on `RoomTypeConverters` in every method above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
