/*
 * Stores and reads sync_replica_states rows, one per SyncReplicaStateEntity, with UUID and Instant
 * fields passed through RoomTypeConverters on the way in and out. init builds two statement
 * adapters once. They hold the insert and update SQL and bind an entity's eight fields to
 * positional parameters in the same column order that getAll reads back. insert, update and
 * deleteAll go through performSuspending as read-write transactions, while getAll runs read-only
 * without one. The only state the methods share is the RoomDatabase and the two adapters.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.SyncReplicaStateEntity

import java.time.Instant
import java.util.UUID

import kotlin.reflect.KClass

/**
 * Each method runs on the connection that performSuspending acquires from __db, so callers do no
 * connection or transaction handling of their own.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SyncReplicaStateDao_Impl(
  __db: RoomDatabase,
) : SyncReplicaStateDao {
  private val __db: RoomDatabase

  /**
   * Reused for every insert; parameters are matched only by index, so the column list in its SQL
   * and the bind positions must stay in step.
   */
  private val __insertAdapterOfSyncReplicaStateEntity: EntityInsertAdapter<SyncReplicaStateEntity>

  private val __updateAdapterOfSyncReplicaStateEntity: EntityDeleteOrUpdateAdapter<SyncReplicaStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncReplicaStateEntity = object : EntityInsertAdapter<SyncReplicaStateEntity>() {
      // With OR ABORT, a row that breaks a table constraint is not written and insert ends in an
      // exception instead of replacing or skipping the existing row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sync_replica_states` (`id`,`account_id`,`device_id`,`phase`,`sync_cursor`,`cursor_updated_at`,`active_push_batch_id`,`updated_at`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncReplicaStateEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.accountId))
        statement.bindText(3, RoomTypeConverters.uuidToString(entity.deviceId))
        statement.bindText(4, entity.phase)
        statement.bindText(5, entity.syncCursor)
        statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.cursorUpdatedAt))
        // activePushBatchId is the only nullable field, so it alone needs an explicit bindNull;
        // every other field is bound directly.
        val _tmpActivePushBatchId: String? = entity.activePushBatchId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmpActivePushBatchId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpActivePushBatchId)
        }
        statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      }
    }
    this.__updateAdapterOfSyncReplicaStateEntity = object : EntityDeleteOrUpdateAdapter<SyncReplicaStateEntity>() {
      // id appears twice: SET rewrites it with the same value and WHERE uses it to find the row,
      // so an update never changes a row's id.
      protected override fun createQuery(): String = "UPDATE OR ABORT `sync_replica_states` SET `id` = ?,`account_id` = ?,`device_id` = ?,`phase` = ?,`sync_cursor` = ?,`cursor_updated_at` = ?,`active_push_batch_id` = ?,`updated_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncReplicaStateEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.accountId))
        statement.bindText(3, RoomTypeConverters.uuidToString(entity.deviceId))
        statement.bindText(4, entity.phase)
        statement.bindText(5, entity.syncCursor)
        statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.cursorUpdatedAt))
        val _tmpActivePushBatchId: String? = entity.activePushBatchId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmpActivePushBatchId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpActivePushBatchId)
        }
        statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        // Parameter 9 feeds the WHERE clause; an entity whose id has no stored row binds that text
        // here, matches zero rows, and update returns 0.
        statement.bindText(9, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  public override suspend fun insert(entity: SyncReplicaStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncReplicaStateEntity.insert(_connection, entity)
  }

  /**
   * handle reports how many rows the UPDATE changed, giving 0 rather than an exception when no row
   * has the entity's id.
   */
  public override suspend fun update(entity: SyncReplicaStateEntity): Int = performSuspending(__db, false, true) { _connection ->
    val _result: Int = __updateAdapterOfSyncReplicaStateEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun getAll(): List<SyncReplicaStateEntity> {
    // Account ids are compared as the stored text, so the order follows each UUID's string form.
    val _sql: String = "SELECT * FROM sync_replica_states ORDER BY account_id ASC"
    // The flags make this a read-only call with no transaction around the single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each lookup throws if the named column is absent from the result, so a schema mismatch
        // fails before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfSyncCursor: Int = getColumnIndexOrThrow(_stmt, "sync_cursor")
        val _columnIndexOfCursorUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "cursor_updated_at")
        val _columnIndexOfActivePushBatchId: Int = getColumnIndexOrThrow(_stmt, "active_push_batch_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SyncReplicaStateEntity> = mutableListOf()
        // step advances one row per call and returns false after the last, so an empty table
        // yields an empty list; rows sharing an account_id come back in no guaranteed order.
        while (_stmt.step()) {
          val _item: SyncReplicaStateEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpAccountId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAccountId)
          _tmpAccountId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpDeviceId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDeviceId)
          _tmpDeviceId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpSyncCursor: String
          _tmpSyncCursor = _stmt.getText(_columnIndexOfSyncCursor)
          val _tmpCursorUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCursorUpdatedAt)
          _tmpCursorUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpActivePushBatchId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfActivePushBatchId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfActivePushBatchId)
          }
          _tmpActivePushBatchId = if (_tmp_4 == null) null else RoomTypeConverters.stringToUuid(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          _item = SyncReplicaStateEntity(id = _tmpId, accountId = _tmpAccountId, deviceId = _tmpDeviceId, phase = _tmpPhase, syncCursor = _tmpSyncCursor, cursorUpdatedAt = _tmpCursorUpdatedAt, activePushBatchId = _tmpActivePushBatchId, updatedAt = _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a converter throws on a
        // malformed value partway through the rows.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM sync_replica_states"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE, which returns no rows to iterate.
        _stmt.step()
        // Reports the rows changed by the DELETE just stepped on this connection: three stored
        // states give 3, and an empty table gives 0.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because RoomTypeConverters functions are called statically here, so no
     * converter class has to be supplied to the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
