/*
 * Persists SyncStoreStateEntity rows in sync_store_states, each holding an id, a revision number
 * and an update time, with the UUID and Instant converted by RoomTypeConverters. The insert and
 * update adapters built in init bind those three fields by position. Both run inside read-write
 * transactions via performSuspending. getAll reads the rows back read-only, sorted by the stored
 * id text. The class keeps no state beyond the RoomDatabase and the two adapters.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.SyncStoreStateEntity

import java.time.Instant
import java.util.UUID

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class SyncStoreStateDao_Impl(
  __db: RoomDatabase,
) : SyncStoreStateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncStoreStateEntity: EntityInsertAdapter<SyncStoreStateEntity>

  private val __updateAdapterOfSyncStoreStateEntity: EntityDeleteOrUpdateAdapter<SyncStoreStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncStoreStateEntity = object : EntityInsertAdapter<SyncStoreStateEntity>() {
      // OR ABORT turns a constraint conflict into an exception from insert instead of overwriting
      // the existing row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sync_store_states` (`id`,`revision`,`updated_at`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStoreStateEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        // revision is bound as a plain Long with no converter, so the stored value reads back
        // unchanged in getAll.
        statement.bindLong(2, entity.revision)
        statement.bindLong(3, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      }
    }
    this.__updateAdapterOfSyncStoreStateEntity = object : EntityDeleteOrUpdateAdapter<SyncStoreStateEntity>() {
      // The id is bound in both SET and WHERE, so an update keeps the row's id and only revision
      // and updated_at can change.
      protected override fun createQuery(): String = "UPDATE OR ABORT `sync_store_states` SET `id` = ?,`revision` = ?,`updated_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStoreStateEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindLong(2, entity.revision)
        statement.bindLong(3, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        statement.bindText(4, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  public override suspend fun insert(entity: SyncStoreStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncStoreStateEntity.insert(_connection, entity)
  }

  /**
   * Returns 0 when no row matches the entity's id, so a caller can tell a missing row from a
   * successful write without catching an exception.
   */
  public override suspend fun update(entity: SyncStoreStateEntity): Int = performSuspending(__db, false, true) { _connection ->
    val _result: Int = __updateAdapterOfSyncStoreStateEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun getAll(): List<SyncStoreStateEntity> {
    // Ordering compares the stored id text, so rows come back in the string order of their UUIDs,
    // not in insertion order.
    val _sql: String = "SELECT * FROM sync_store_states ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SyncStoreStateEntity> = mutableListOf()
        // Each step yields one row, and an empty table leaves the list empty; all three columns
        // are read as non-null.
        while (_stmt.step()) {
          val _item: SyncStoreStateEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpUpdatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          _item = SyncStoreStateEntity(id = _tmpId, revision = _tmpRevision, updatedAt = _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even if reading or converting a row throws, so the prepared statement is released
        // on every path.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because RoomTypeConverters is called statically, so no converter class has to be
     * supplied to the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
