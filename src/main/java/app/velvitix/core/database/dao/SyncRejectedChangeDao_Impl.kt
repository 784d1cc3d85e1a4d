/*
 * Stores rejected sync changes in the sync_rejected_changes table and reads them back, turning
 * UUID fields into text and Instant fields into epoch milliseconds on the way in, and back again
 * on the way out. The constructor builds one insert adapter and one update adapter, and both bind
 * the same eleven columns in the same order. The query methods prepare their own statements and
 * close them in finally blocks. Writes go through performSuspending in a transaction, and reads
 * run read-only outside one. A row counts as unresolved while resolved_at is NULL, and
 * countUnresolved and resolveMatching both depend on that.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters.epochMillisecondsToInstant
import app.velvitix.core.database.RoomTypeConverters.instantToEpochMilliseconds
import app.velvitix.core.database.RoomTypeConverters.stringToUuid
import app.velvitix.core.database.RoomTypeConverters.uuidToString
import app.velvitix.core.database.entity.SyncRejectedChangeEntity

import java.time.Instant
import java.util.UUID

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class SyncRejectedChangeDao_Impl(
  __db: RoomDatabase,
) : SyncRejectedChangeDao {
  /**
   * Every method passes this database to performSuspending to get a connection.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncRejectedChangeEntity:
      EntityInsertAdapter<SyncRejectedChangeEntity>

  private val __updateAdapterOfSyncRejectedChangeEntity:
      EntityDeleteOrUpdateAdapter<SyncRejectedChangeEntity>
  init {
    this.__db = __db
    // Indexes 1 to 11 in bind follow the INSERT column list; OR ABORT makes an entity with an
    // existing id fail with a constraint error instead of replacing the stored row.
    this.__insertAdapterOfSyncRejectedChangeEntity = object :
        EntityInsertAdapter<SyncRejectedChangeEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sync_rejected_changes` (`id`,`account_id`,`device_id`,`batch_id`,`change_index`,`entity_type`,`entity_id`,`reason`,`message`,`recorded_at`,`resolved_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncRejectedChangeEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, uuidToString(entity.accountId))
        statement.bindText(3, uuidToString(entity.deviceId))
        statement.bindText(4, uuidToString(entity.batchId))
        statement.bindLong(5, entity.changeIndex.toLong())
        statement.bindText(6, entity.entityType)
        statement.bindText(7, uuidToString(entity.entityId))
        statement.bindText(8, entity.reason)
        statement.bindText(9, entity.message)
        statement.bindLong(10, instantToEpochMilliseconds(entity.recordedAt))
        // A null resolvedAt is bound as SQL NULL, so the stored row stays unresolved; a non-null
        // one is stored as epoch milliseconds, e.g. 1970-01-01T00:00:01Z becomes 1000.
        val _tmpResolvedAt: Instant? = entity.resolvedAt
        val _tmpResolvedAt_1: Long? = if (_tmpResolvedAt == null) null else
            instantToEpochMilliseconds(_tmpResolvedAt)
        if (_tmpResolvedAt_1 == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpResolvedAt_1)
        }
      }
    }
    // The SET clause rewrites every column, id included, and index 12 binds the same id again for
    // the WHERE match, so an entity whose id is not in the table changes no row.
    this.__updateAdapterOfSyncRejectedChangeEntity = object :
        EntityDeleteOrUpdateAdapter<SyncRejectedChangeEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sync_rejected_changes` SET `id` = ?,`account_id` = ?,`device_id` = ?,`batch_id` = ?,`change_index` = ?,`entity_type` = ?,`entity_id` = ?,`reason` = ?,`message` = ?,`recorded_at` = ?,`resolved_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncRejectedChangeEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, uuidToString(entity.accountId))
        statement.bindText(3, uuidToString(entity.deviceId))
        statement.bindText(4, uuidToString(entity.batchId))
        statement.bindLong(5, entity.changeIndex.toLong())
        statement.bindText(6, entity.entityType)
        statement.bindText(7, uuidToString(entity.entityId))
        statement.bindText(8, entity.reason)
        statement.bindText(9, entity.message)
        statement.bindLong(10, instantToEpochMilliseconds(entity.recordedAt))
        val _tmpResolvedAt: Instant? = entity.resolvedAt
        val _tmpResolvedAt_1: Long? = if (_tmpResolvedAt == null) null else
            instantToEpochMilliseconds(_tmpResolvedAt)
        if (_tmpResolvedAt_1 == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpResolvedAt_1)
        }
        statement.bindText(12, uuidToString(entity.id))
      }
    }
  }

  /**
   * All entities are inserted on one connection inside a write transaction.
   */
  public override suspend fun insert(entities: List<SyncRejectedChangeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncRejectedChangeEntity.insert(_connection, entities)
  }

  /**
   * Returns the count of changed rows: 0 when no row has entity.id, and 1 when one does.
   */
  public override suspend fun update(entity: SyncRejectedChangeEntity): Int = performSuspending(__db, false, true) { _connection ->
    val _result: Int = __updateAdapterOfSyncRejectedChangeEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun getAll(): List<SyncRejectedChangeEntity> {
    // Newest recorded_at comes first; rows recorded in the same millisecond are ordered by the
    // text of their id, e.g. ids starting "1" sort before ids starting "a".
    val _sql: String = """
        |
        |        SELECT * FROM sync_rejected_changes
        |        ORDER BY recorded_at DESC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * fixes no positions in this code; a missing
        // column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batch_id")
        val _columnIndexOfChangeIndex: Int = getColumnIndexOrThrow(_stmt, "change_index")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfRecordedAt: Int = getColumnIndexOrThrow(_stmt, "recorded_at")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolved_at")
        val _result: MutableList<SyncRejectedChangeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncRejectedChangeEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpAccountId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAccountId)
          _tmpAccountId = stringToUuid(_tmp_1)
          val _tmpDeviceId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDeviceId)
          _tmpDeviceId = stringToUuid(_tmp_2)
          val _tmpBatchId: UUID
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfBatchId)
          _tmpBatchId = stringToUuid(_tmp_3)
          val _tmpChangeIndex: Int
          // change_index comes back as a 64-bit value and is narrowed to Int, the type it was
          // bound from.
          _tmpChangeIndex = _stmt.getLong(_columnIndexOfChangeIndex).toInt()
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityId: UUID
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfEntityId)
          _tmpEntityId = stringToUuid(_tmp_4)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpRecordedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfRecordedAt)
          _tmpRecordedAt = epochMillisecondsToInstant(_tmp_5)
          val _tmpResolvedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfResolvedAt)
          }
          _tmpResolvedAt = _tmp_6?.let { epochMillisecondsToInstant(it) }
          _item = SyncRejectedChangeEntity(_tmpId,_tmpAccountId,_tmpDeviceId,_tmpBatchId,_tmpChangeIndex,_tmpEntityType,_tmpEntityId,_tmpReason,_tmpMessage,_tmpRecordedAt,_tmpResolvedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a conversion such as stringToUuid
        // throws partway through the rows.
        _stmt.close()
      }
    }
  }

  public override suspend fun countUnresolved(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_rejected_changes WHERE resolved_at IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so the 0 fallback applies only if step
        // returns false.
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
   * Marks every open rejection for one entity as resolved at resolvedAt, and returns how many rows
   * changed. Rows that are already resolved keep their earlier timestamp, e.g. three open rows and
   * one resolved row for the entity give 3.
   */
  public override suspend fun resolveMatching(
    entityType: String,
    entityId: UUID,
    resolvedAt: Instant,
  ): Int {
    val _sql: String = """
        |
        |        UPDATE sync_rejected_changes
        |        SET resolved_at = ?
        |        WHERE entity_type = ?
        |          AND entity_id = ?
        |          AND resolved_at IS NULL
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes follow the placeholder order: 1 is resolved_at, 2 is entity_type, 3 is
        // entity_id.
        var _argIndex: Int = 1
        val _tmp: Long = instantToEpochMilliseconds(resolvedAt)
        _stmt.bindLong(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, entityType)
        _argIndex = 3
        val _tmp_1: String = uuidToString(entityId)
        _stmt.bindText(_argIndex, _tmp_1)
        _stmt.step()
        // After the single step, the connection's change count equals the number of rows this
        // UPDATE touched.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row, resolved or not, and returns the number removed, which is 0 on an empty
   * table.
   */
  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM sync_rejected_changes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Conversions here call RoomTypeConverters functions directly, so no converter class is
     * listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
