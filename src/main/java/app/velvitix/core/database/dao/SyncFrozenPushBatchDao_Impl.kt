/*
 * Stores frozen push batches in sync_frozen_push_batches, reads them back and deletes them. Each
 * batch holds three UUIDs, a base cursor, a request body blob and a creation time. Inserts go
 * through an insert adapter built once in init. Reads and deletes prepare a fresh statement per
 * call on the connection that performSuspending supplies, and close it in finally. UUIDs and the
 * Instant pass through RoomTypeConverters on write, and getAll reverses those same conversions, so
 * the two must stay paired.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.SyncFrozenPushBatchEntity

import java.time.Instant
import java.util.UUID

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SyncFrozenPushBatchDao_Impl(
  __db: RoomDatabase,
) : SyncFrozenPushBatchDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncFrozenPushBatchEntity:
      EntityInsertAdapter<SyncFrozenPushBatchEntity>
  init {
    this.__db = __db
    // INSERT OR ABORT makes a row that breaks a table constraint fail the statement, so insert
    // throws instead of replacing or skipping the existing row.
    this.__insertAdapterOfSyncFrozenPushBatchEntity = object :
        EntityInsertAdapter<SyncFrozenPushBatchEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sync_frozen_push_batches` (`id`,`account_id`,`device_id`,`base_cursor`,`canonical_request_body`,`created_at`) VALUES (?,?,?,?,?,?)"

      // Bind positions 1 to 6 follow the column list in createQuery, so reordering one requires
      // reordering the other.
      protected override fun bind(statement: SQLiteStatement, entity: SyncFrozenPushBatchEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.accountId))
        statement.bindText(3, RoomTypeConverters.uuidToString(entity.deviceId))
        statement.bindText(4, entity.baseCursor)
        statement.bindBlob(5, entity.canonicalRequestBody)
        // createdAt is stored as the long returned by the converter. getAll turns it back with
        // epochMillisecondsToInstant.
        statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
      }
    }
  }

  /**
   * Runs as a write (isReadOnly false) inside a transaction (inTransaction true).
   */
  public override suspend fun insert(entity: SyncFrozenPushBatchEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncFrozenPushBatchEntity.insert(_connection, entity)
  }

  public override suspend fun getAll(): List<SyncFrozenPushBatchEntity> {
    // Ordered oldest-first by creation time; the id text breaks ties between equal timestamps.
    val _sql: String = "SELECT * FROM sync_frozen_push_batches ORDER BY created_at ASC, id ASC"
    // Runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are resolved by name once before stepping, so the column order of SELECT
        // * does not matter. A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfBaseCursor: Int = getColumnIndexOrThrow(_stmt, "base_cursor")
        val _columnIndexOfCanonicalRequestBody: Int = getColumnIndexOrThrow(_stmt,
            "canonical_request_body")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: MutableList<SyncFrozenPushBatchEntity> = mutableListOf()
        // Each step advances one row, and an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: SyncFrozenPushBatchEntity
          val _tmpId: UUID
          // The id, account and device text columns go back through stringToUuid, mirroring
          // uuidToString in bind.
          _tmpId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfId))
          val _tmpAccountId: UUID
          _tmpAccountId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfAccountId))
          val _tmpDeviceId: UUID
          _tmpDeviceId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfDeviceId))
          val _tmpBaseCursor: String
          _tmpBaseCursor = _stmt.getText(_columnIndexOfBaseCursor)
          val _tmpCanonicalRequestBody: ByteArray
          _tmpCanonicalRequestBody = _stmt.getBlob(_columnIndexOfCanonicalRequestBody)
          val _tmpCreatedAt: Instant
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfCreatedAt))
          _item = SyncFrozenPushBatchEntity(_tmpId,_tmpAccountId,_tmpDeviceId,_tmpBaseCursor,_tmpCanonicalRequestBody,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a conversion throws mid-loop.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: UUID): Int {
    val _sql: String = "DELETE FROM sync_frozen_push_batches WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
        _stmt.step()
        // Returns the rows changed by the delete on this connection: 1 when the id existed, 0 when
        // it did not.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM sync_frozen_push_batches"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // With no WHERE clause, this counts every removed row, so a table holding 3 batches
        // returns 3 and an empty one returns 0.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The converters here are called directly on RoomTypeConverters, so none are listed as
     * required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
