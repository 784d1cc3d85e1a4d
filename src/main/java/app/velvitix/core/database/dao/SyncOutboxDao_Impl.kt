/*
 * Stores and reads rows of the sync_outbox_entries table through Room, each row holding an entity
 * type and entity id, an op string, an enqueue time and an optional in-flight batch id. A row
 * whose batch id is NULL counts as pending, and a row with a batch id counts as marked. Every
 * method borrows a connection through performSuspending: reads ask for a read-only connection with
 * no transaction, and writes ask for a writer connection inside a transaction. Every read maps a
 * row the same way, looking up column indices by name and turning text back into UUIDs and the
 * stored Long back into an Instant. clearBatchMarkers returns a batch's rows to pending, and
 * deleteByIds or deleteAll removes them.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters.epochMillisecondsToInstant
import app.velvitix.core.database.RoomTypeConverters.instantToEpochMilliseconds
import app.velvitix.core.database.RoomTypeConverters.stringToUuid
import app.velvitix.core.database.RoomTypeConverters.uuidToString
import app.velvitix.core.database.entity.SyncOutboxEntryEntity

import java.time.Instant
import java.util.UUID

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class SyncOutboxDao_Impl(
  __db: RoomDatabase,
) : SyncOutboxDao {
  /**
   * Database that supplies the connection for every query through performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert for every call.
   */
  private val __insertAdapterOfSyncOutboxEntryEntity:
      EntityInsertAdapter<SyncOutboxEntryEntity>

  /**
   * Built once in init and reused by update; it matches rows by id.
   */
  private val __updateAdapterOfSyncOutboxEntryEntity:
      EntityDeleteOrUpdateAdapter<SyncOutboxEntryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncOutboxEntryEntity = object :
        EntityInsertAdapter<SyncOutboxEntryEntity>() {
      // With OR ABORT, a row that breaks a table constraint fails the statement with an exception,
      // and nothing is replaced or skipped.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sync_outbox_entries` (`id`,`entity_type`,`entity_id`,`op`,`enqueued_at`,`in_flight_batch_id`) VALUES (?,?,?,?,?,?)"

      // Binding indices 1 to 6 follow the column list of the INSERT, so adding a column means
      // changing both together.
      protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntryEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, entity.entityType)
        statement.bindText(3, uuidToString(entity.entityId))
        statement.bindText(4, entity.op)
        statement.bindLong(5, instantToEpochMilliseconds(entity.enqueuedAt))
        // A missing batch id is bound as SQL NULL and not as text, so countPending and getPending,
        // which test IS NULL, see the new row as pending.
        val _tmpInFlightBatchId: String? = entity.inFlightBatchId?.let { uuidToString(it) }
        if (_tmpInFlightBatchId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpInFlightBatchId)
        }
      }
    }
    this.__updateAdapterOfSyncOutboxEntryEntity = object :
        EntityDeleteOrUpdateAdapter<SyncOutboxEntryEntity>() {
      // Every column is rewritten, including id, and the row is found by the id in the WHERE
      // clause.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sync_outbox_entries` SET `id` = ?,`entity_type` = ?,`entity_id` = ?,`op` = ?,`enqueued_at` = ?,`in_flight_batch_id` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxEntryEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, entity.entityType)
        statement.bindText(3, uuidToString(entity.entityId))
        statement.bindText(4, entity.op)
        statement.bindLong(5, instantToEpochMilliseconds(entity.enqueuedAt))
        val _tmpInFlightBatchId: String? = entity.inFlightBatchId?.let { uuidToString(it) }
        if (_tmpInFlightBatchId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpInFlightBatchId)
        }
        // Parameter 7 feeds the WHERE clause with the same id as parameter 1, so the row keeps its
        // key and only the other columns change.
        statement.bindText(7, uuidToString(entity.id))
      }
    }
  }

  /**
   * Runs inside a write transaction; a constraint failure from the adapter is thrown to the
   * caller.
   */
  public override suspend fun insert(entity: SyncOutboxEntryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSyncOutboxEntryEntity.insert(_connection, entity)
  }

  /**
   * Returns the number of rows changed, which is 0 when no row has the entity's id.
   */
  public override suspend fun update(entity: SyncOutboxEntryEntity): Int = performSuspending(__db,
      false, true) { _connection ->
    val _result: Int = __updateAdapterOfSyncOutboxEntryEntity.handle(_connection, entity)
    _result
  }

  /**
   * Returns the row with this id, or null when none matches.
   */
  public override suspend fun getById(id: UUID): SyncOutboxEntryEntity? {
    val _sql: String = "SELECT * FROM sync_outbox_entries WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuidToString(id))
        // Indices are resolved once by name before stepping, and a column missing from the result
        // throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfEnqueuedAt: Int = getColumnIndexOrThrow(_stmt, "enqueued_at")
        val _columnIndexOfInFlightBatchId: Int = getColumnIndexOrThrow(_stmt, "in_flight_batch_id")
        val _result: SyncOutboxEntryEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfEntityId)
          _tmpEntityId = stringToUuid(_tmp_1)
          val _tmpOp: String
          _tmpOp = _stmt.getText(_columnIndexOfOp)
          val _tmpEnqueuedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfEnqueuedAt)
          _tmpEnqueuedAt = epochMillisecondsToInstant(_tmp_2)
          val _tmpInFlightBatchId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfInFlightBatchId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfInFlightBatchId)
          }
          _tmpInFlightBatchId = _tmp_3?.let { stringToUuid(it) }
          _result = SyncOutboxEntryEntity(
            id = _tmpId,
            entityType = _tmpEntityType,
            entityId = _tmpEntityId,
            op = _tmpOp,
            enqueuedAt = _tmpEnqueuedAt,
            inFlightBatchId = _tmpInFlightBatchId,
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
   * Returns the oldest pending entry for one entity type and entity id, or null when none is
   * pending.
   */
  public override suspend fun getPending(entityType: String, entityId: UUID):
      SyncOutboxEntryEntity? {
    // Ties on enqueued_at are broken by id in text order. For example, two pending rows with the
    // same stored enqueue value come back in the sort order of their id strings, and LIMIT 1 keeps
    // only the first.
    val _sql: String =
        "\n        SELECT * FROM sync_outbox_entries\n        WHERE entity_type = ?\n          AND entity_id = ?\n          AND in_flight_batch_id IS NULL\n        ORDER BY enqueued_at ASC, id ASC\n        LIMIT 1\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, uuidToString(entityId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfEnqueuedAt: Int = getColumnIndexOrThrow(_stmt, "enqueued_at")
        val _columnIndexOfInFlightBatchId: Int = getColumnIndexOrThrow(_stmt, "in_flight_batch_id")
        val _result: SyncOutboxEntryEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfEntityId)
          _tmpEntityId = stringToUuid(_tmp_1)
          val _tmpOp: String
          _tmpOp = _stmt.getText(_columnIndexOfOp)
          val _tmpEnqueuedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfEnqueuedAt)
          _tmpEnqueuedAt = epochMillisecondsToInstant(_tmp_2)
          val _tmpInFlightBatchId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfInFlightBatchId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfInFlightBatchId)
          }
          _tmpInFlightBatchId = _tmp_3?.let { stringToUuid(it) }
          _result = SyncOutboxEntryEntity(
            id = _tmpId,
            entityType = _tmpEntityType,
            entityId = _tmpEntityId,
            op = _tmpOp,
            enqueuedAt = _tmpEnqueuedAt,
            inFlightBatchId = _tmpInFlightBatchId,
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
   * Same lookup as getPending, but only among rows that already carry a batch id, whichever batch
   * that is.
   */
  public override suspend fun getMarked(entityType: String, entityId: UUID):
      SyncOutboxEntryEntity? {
    val _sql: String =
        "\n        SELECT * FROM sync_outbox_entries\n        WHERE entity_type = ?\n          AND entity_id = ?\n          AND in_flight_batch_id IS NOT NULL\n        ORDER BY enqueued_at ASC, id ASC\n        LIMIT 1\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 2
        _stmt.bindText(_argIndex, uuidToString(entityId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfEnqueuedAt: Int = getColumnIndexOrThrow(_stmt, "enqueued_at")
        val _columnIndexOfInFlightBatchId: Int = getColumnIndexOrThrow(_stmt, "in_flight_batch_id")
        val _result: SyncOutboxEntryEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfEntityId)
          _tmpEntityId = stringToUuid(_tmp_1)
          val _tmpOp: String
          _tmpOp = _stmt.getText(_columnIndexOfOp)
          val _tmpEnqueuedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfEnqueuedAt)
          _tmpEnqueuedAt = epochMillisecondsToInstant(_tmp_2)
          val _tmpInFlightBatchId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfInFlightBatchId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfInFlightBatchId)
          }
          _tmpInFlightBatchId = _tmp_3?.let { stringToUuid(it) }
          _result = SyncOutboxEntryEntity(
            id = _tmpId,
            entityType = _tmpEntityType,
            entityId = _tmpEntityId,
            op = _tmpOp,
            enqueuedAt = _tmpEnqueuedAt,
            inFlightBatchId = _tmpInFlightBatchId,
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
   * Reads the whole table, pending and marked rows alike, ordered by the same oldest-first rule as
   * getPending; an empty table gives an empty list.
   */
  public override suspend fun getAll(): List<SyncOutboxEntryEntity> {
    val _sql: String =
        "\n        SELECT * FROM sync_outbox_entries\n        ORDER BY enqueued_at ASC, id ASC\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfOp: Int = getColumnIndexOrThrow(_stmt, "op")
        val _columnIndexOfEnqueuedAt: Int = getColumnIndexOrThrow(_stmt, "enqueued_at")
        val _columnIndexOfInFlightBatchId: Int = getColumnIndexOrThrow(_stmt, "in_flight_batch_id")
        // Filled in step order, so the list keeps the ORDER BY of the query.
        val _result: MutableList<SyncOutboxEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncOutboxEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfEntityId)
          _tmpEntityId = stringToUuid(_tmp_1)
          val _tmpOp: String
          _tmpOp = _stmt.getText(_columnIndexOfOp)
          val _tmpEnqueuedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfEnqueuedAt)
          _tmpEnqueuedAt = epochMillisecondsToInstant(_tmp_2)
          val _tmpInFlightBatchId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfInFlightBatchId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfInFlightBatchId)
          }
          _tmpInFlightBatchId = _tmp_3?.let { stringToUuid(it) }
          _item = SyncOutboxEntryEntity(
            id = _tmpId,
            entityType = _tmpEntityType,
            entityId = _tmpEntityId,
            op = _tmpOp,
            enqueuedAt = _tmpEnqueuedAt,
            inFlightBatchId = _tmpInFlightBatchId,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows with no batch id across all entity types.
   */
  public override suspend fun countPending(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_outbox_entries WHERE in_flight_batch_id IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch only covers a step that finds nothing.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns every row of one batch back into a pending row and returns how many rows changed.
   */
  public override suspend fun clearBatchMarkers(batchId: UUID): Int {
    val _sql: String =
        "\n        UPDATE sync_outbox_entries\n        SET in_flight_batch_id = NULL\n        WHERE in_flight_batch_id = ?\n        "
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuidToString(batchId))
        _stmt.step()
        // Reads the change count of the UPDATE just stepped on this same connection, inside the
        // same transaction.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built per call because its placeholder count depends on the list size.
   */
  public override suspend fun deleteByIds(ids: List<UUID>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM sync_outbox_entries WHERE id IN (")
    val _inputSize: Int = ids.size
    // Writes one placeholder per id, so a list of three ids gives "IN (?,?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound from index 1 in list order, matching the placeholders.
        for (_item: UUID in ids) {
          _stmt.bindText(_argIndex, uuidToString(_item))
          _argIndex++
        }
        _stmt.step()
        // Counts deleted rows, not list entries, so a repeated id or one with no row adds nothing.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table and, unlike deleteByIds, reports no count.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM sync_outbox_entries"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no converter classes, since the conversions here call the imported
     * RoomTypeConverters functions directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
