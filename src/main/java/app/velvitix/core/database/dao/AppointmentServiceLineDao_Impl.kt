/*
 * Saves and loads appointment service lines in the `appointment_service_lines` table of a Room
 * database. On the way in, RoomTypeConverters turns UUIDs into text and Instants into epoch
 * milliseconds, and on the way out it turns them back. Three statement adapters are built once in
 * `init` and reused: insert, delete by id, and full-row update. The write methods run them through
 * `performSuspending` on a write connection. Each read prepares a SELECT, finds its column indexes
 * by name, steps through the rows to build entities and closes the statement in a `finally` block.
 * The two Flow methods run their query again whenever Room reports a change to the tables they
 * name.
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
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "RedundantVisibilityModifier")
public class AppointmentServiceLineDao_Impl(
  __db: RoomDatabase,
) : AppointmentServiceLineDao {
  /**
   * The database that lends a connection to every call here. It is also the source of the
   * table-change signals that make the Flows emit again.
   */
  private val __db: RoomDatabase

  /**
   * One instance serves every insert. Because the statement is INSERT OR ABORT, inserting an
   * entity whose id is already in the table fails with a constraint error and leaves the existing
   * row unchanged.
   */
  private val __insertAdapterOfAppointmentServiceLineEntity:
      EntityInsertAdapter<AppointmentServiceLineEntity>

  /**
   * Matches rows by `id` alone, so every other field of the entity passed to `delete` is ignored.
   */
  private val __deleteAdapterOfAppointmentServiceLineEntity:
      EntityDeleteOrUpdateAdapter<AppointmentServiceLineEntity>

  /**
   * Overwrites all nine columns of the row whose `id` matches the entity's own id.
   */
  private val __updateAdapterOfAppointmentServiceLineEntity:
      EntityDeleteOrUpdateAdapter<AppointmentServiceLineEntity>

  /**
   * All four fields are assigned here and never reassigned, so the same adapters live as long as
   * the DAO.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfAppointmentServiceLineEntity = object :
        EntityInsertAdapter<AppointmentServiceLineEntity>() {
      // The column list fixes the placeholder positions that `bind` fills: position 1 is `id` and
      // position 9 is `updated_at`. Changing this list means renumbering every bind call below.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `appointment_service_lines` (`id`,`appointment_id`,`service_id`,`title`,`duration_minutes`,`price_minor`,`sort_index`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppointmentServiceLineEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.appointmentId))
        // `serviceId` is optional. It is converted only when present; otherwise position 3 gets
        // SQL NULL, which the readers map back to a null UUID.
        val _tmpServiceId: String? = entity.serviceId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmpServiceId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServiceId)
        }
        statement.bindText(4, entity.title)
        // The Int duration is widened to Long for binding. Readers narrow it back with `toInt`, so
        // a value such as 45 comes back as 45.
        statement.bindLong(5, entity.durationMinutes.toLong())
        // A missing price is stored as NULL, not 0. The readers check `isNull` first, so "no
        // price" and "price 0" stay distinct after a round trip.
        val _tmpPriceMinor: Long? = entity.priceMinor
        if (_tmpPriceMinor == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpPriceMinor)
        }
        statement.bindLong(7, entity.sortIndex)
        // Both timestamps are stored as epoch milliseconds through the shared converter.
        // `epochMillisecondsToInstant` reverses this on read.
        statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      }
    }
    this.__deleteAdapterOfAppointmentServiceLineEntity = object :
        EntityDeleteOrUpdateAdapter<AppointmentServiceLineEntity>() {
      // A row that does not exist is not an error; the delete then simply affects zero rows.
      protected override fun createQuery(): String =
          "DELETE FROM `appointment_service_lines` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppointmentServiceLineEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      }
    }
    this.__updateAdapterOfAppointmentServiceLineEntity = object :
        EntityDeleteOrUpdateAdapter<AppointmentServiceLineEntity>() {
      // `id` appears both in SET and in WHERE. Both slots get the entity's own id, so an update
      // never moves a row to a different key, and an entity whose id has no row changes nothing.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `appointment_service_lines` SET `id` = ?,`appointment_id` = ?,`service_id` = ?,`title` = ?,`duration_minutes` = ?,`price_minor` = ?,`sort_index` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppointmentServiceLineEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.appointmentId))
        val _tmpServiceId: String? = entity.serviceId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmpServiceId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpServiceId)
        }
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.durationMinutes.toLong())
        val _tmpPriceMinor: Long? = entity.priceMinor
        if (_tmpPriceMinor == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpPriceMinor)
        }
        statement.bindLong(7, entity.sortIndex)
        statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        // Position 10 fills the WHERE clause. It repeats position 1, so the row to change is
        // chosen by the same id that is written back into it.
        statement.bindText(10, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  /**
   * The two flags passed to `performSuspending` ask for a writable connection inside a
   * transaction. Nothing is returned, so the caller sees a duplicate id only as the thrown
   * constraint error.
   */
  public override suspend fun insert(entity: AppointmentServiceLineEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppointmentServiceLineEntity.insert(_connection, entity)
  }

  /**
   * The result is the count of deleted rows: 1 when a row with that id existed and 0 when none
   * did.
   */
  public override suspend fun delete(entity: AppointmentServiceLineEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = __deleteAdapterOfAppointmentServiceLineEntity.handle(_connection, entity)
    _result
  }

  /**
   * The result is the count of changed rows. An entity with an unknown id gives 0 and inserts
   * nothing; this method never upserts.
   */
  public override suspend fun update(entity: AppointmentServiceLineEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = __updateAdapterOfAppointmentServiceLineEntity.handle(_connection, entity)
    _result
  }

  /**
   * Runs on a read-only connection without a transaction. The query has LIMIT 1, so at most one
   * row is read even though `id` is the only match key.
   */
  public override suspend fun getById(id: UUID): AppointmentServiceLineEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM appointment_service_lines WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The id is bound in the same text form that `insert` writes, so a lookup matches only rows
      // stored through the same converter.
      _stmt.bindText(1, RoomTypeConverters.uuidToString(id))
      // Columns are looked up by name rather than by position. If the table lacks any of the nine
      // columns, the call throws here before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
      val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "service_id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "duration_minutes")
      val _columnIndexOfPriceMinor: Int = getColumnIndexOrThrow(_stmt, "price_minor")
      val _columnIndexOfSortIndex: Int = getColumnIndexOrThrow(_stmt, "sort_index")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _result: AppointmentServiceLineEntity?
      if (_stmt.step()) {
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
        _tmpServiceId = _tmp_2?.let { RoomTypeConverters.stringToUuid(it) }
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpDurationMinutes: Int
        // Read as a Long and narrowed with `toInt`, mirroring the widening done in `bind`.
        _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
        val _tmpPriceMinor: Long?
        if (_stmt.isNull(_columnIndexOfPriceMinor)) {
          _tmpPriceMinor = null
        } else {
          _tmpPriceMinor = _stmt.getLong(_columnIndexOfPriceMinor)
        }
        val _tmpSortIndex: Long
        _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex)
        val _tmpCreatedAt: Instant
        val _tmp_3: Long
        _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
        val _tmpUpdatedAt: Instant
        val _tmp_4: Long
        _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
        // The constructor is called by position, so this argument order must match the entity's
        // parameter order: id, appointment, service, title, duration, price, sort index, created,
        // updated.
        _result = AppointmentServiceLineEntity(_tmpId,_tmpAppointmentId,_tmpServiceId,_tmpTitle,_tmpDurationMinutes,_tmpPriceMinor,_tmpSortIndex,_tmpCreatedAt,_tmpUpdatedAt)
      } else {
        _result = null
      }
      _result
    } finally {
      // The statement is closed even when a conversion above throws, so a bad row does not leave
      // the prepared statement open.
      _stmt.close()
    }
  }

  /**
   * The ORDER BY makes the order fixed. For example, two lines that both have sort_index 0,
   * created at 09:00 and 10:00, come back 09:00 first. If their timestamps are also equal, the
   * text of the id decides.
   */
  public override suspend fun getForAppointment(appointmentId: UUID): List<AppointmentServiceLineEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        """
        |
        |        SELECT * FROM appointment_service_lines
        |        WHERE appointment_id = ?
        |        ORDER BY sort_index ASC, created_at ASC, id ASC
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, RoomTypeConverters.uuidToString(appointmentId))
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
      val _columnIndexOfServiceId: Int = getColumnIndexOrThrow(_stmt, "service_id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "duration_minutes")
      val _columnIndexOfPriceMinor: Int = getColumnIndexOrThrow(_stmt, "price_minor")
      val _columnIndexOfSortIndex: Int = getColumnIndexOrThrow(_stmt, "sort_index")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      // With no matching rows the loop never runs, and the result is an empty list, not null.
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
        _tmpServiceId = _tmp_2?.let { RoomTypeConverters.stringToUuid(it) }
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpDurationMinutes: Int
        _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
        val _tmpPriceMinor: Long?
        if (_stmt.isNull(_columnIndexOfPriceMinor)) {
          _tmpPriceMinor = null
        } else {
          _tmpPriceMinor = _stmt.getLong(_columnIndexOfPriceMinor)
        }
        val _tmpSortIndex: Long
        _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex)
        val _tmpCreatedAt: Instant
        val _tmp_3: Long
        _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
        val _tmpUpdatedAt: Instant
        val _tmp_4: Long
        _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
        _item =
            AppointmentServiceLineEntity(_tmpId,_tmpAppointmentId,_tmpServiceId,_tmpTitle,_tmpDurationMinutes,_tmpPriceMinor,_tmpSortIndex,_tmpCreatedAt,_tmpUpdatedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Uses the same query and ordering as `getForAppointment`, but as a stream. The SQL string is
   * built once, and the block below runs again each time Room invalidates the watched table. Each
   * run produces a new list.
   */
  public override fun observeForAppointment(appointmentId: UUID): Flow<List<AppointmentServiceLineEntity>> {
    val _sql: String =
        """
        |
        |        SELECT * FROM appointment_service_lines
        |        WHERE appointment_id = ?
        |        ORDER BY sort_index ASC, created_at ASC, id ASC
        |        
        """.trimMargin()
    // Only `appointment_service_lines` is watched. A change in any row of that table, even one
    // belonging to another appointment, runs the query again.
    return createFlow(__db, false, arrayOf("appointment_service_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, RoomTypeConverters.uuidToString(appointmentId))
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
          _tmpServiceId = _tmp_2?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpPriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfPriceMinor)) {
            _tmpPriceMinor = null
          } else {
            _tmpPriceMinor = _stmt.getLong(_columnIndexOfPriceMinor)
          }
          val _tmpSortIndex: Long
          _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex)
          val _tmpCreatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          _item =
              AppointmentServiceLineEntity(_tmpId,_tmpAppointmentId,_tmpServiceId,_tmpTitle,_tmpDurationMinutes,_tmpPriceMinor,_tmpSortIndex,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns lines only for appointments of this client whose `deleted_at` is NULL, so soft-deleted
   * appointments hide their lines without the lines being removed. The query has no ORDER BY, so
   * the list order is whatever SQLite yields.
   */
  public override fun observeVisibleForClient(clientId: UUID): Flow<List<AppointmentServiceLineEntity>> {
    val _sql: String =
        """
        |
        |        SELECT appointment_service_lines.*
        |        FROM appointment_service_lines
        |        INNER JOIN appointments
        |            ON appointments.id = appointment_service_lines.appointment_id
        |        WHERE appointments.client_id = ?
        |          AND appointments.deleted_at IS NULL
        |        
        """.trimMargin()
    // Both joined tables are watched. Setting or clearing `deleted_at` on an appointment therefore
    // makes the Flow emit a list with that appointment's lines removed or restored.
    return createFlow(__db, false, arrayOf("appointment_service_lines", "appointments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, RoomTypeConverters.uuidToString(clientId))
        // The query selects only `appointment_service_lines.*`, so the name `id` here resolves to
        // the line's own id and cannot collide with the `appointments` id column.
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
          _tmpServiceId = _tmp_2?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDurationMinutes: Int
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpPriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfPriceMinor)) {
            _tmpPriceMinor = null
          } else {
            _tmpPriceMinor = _stmt.getLong(_columnIndexOfPriceMinor)
          }
          val _tmpSortIndex: Long
          _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex)
          val _tmpCreatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          _item =
              AppointmentServiceLineEntity(_tmpId,_tmpAppointmentId,_tmpServiceId,_tmpTitle,_tmpDurationMinutes,_tmpPriceMinor,_tmpSortIndex,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list, so no converter instances are supplied to this DAO from outside. Every
   * conversion above calls RoomTypeConverters directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
