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
import app.velvitix.core.database.entity.SyncPushLifecycleEntity

import java.time.Instant
import java.util.UUID

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "SUSPICIOUS_THIS")
@Generated(value = ["androidx.room.RoomProcessor"])
class SyncPushLifecycleDao_Impl(
  __db: RoomDatabase,
) : SyncPushLifecycleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncPushLifecycleEntity:
      EntityInsertAdapter<SyncPushLifecycleEntity>

  private val __updateAdapterOfSyncPushLifecycleEntity:
      EntityDeleteOrUpdateAdapter<SyncPushLifecycleEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSyncPushLifecycleEntity = object :
        EntityInsertAdapter<SyncPushLifecycleEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sync_push_lifecycles` (`id`,`phase`,`prepared_revision`,`last_transition_revision`,`network_may_have_started_at`,`response_applied_at`,`ack_completed_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncPushLifecycleEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, entity.phase)
        statement.bindLong(3, entity.preparedRevision)
        statement.bindLong(4, entity.lastTransitionRevision)
        val _tmpNetworkMayHaveStartedAt: Instant? = entity.networkMayHaveStartedAt
        val _tmp: Long? = if (_tmpNetworkMayHaveStartedAt == null) null else
            instantToEpochMilliseconds(_tmpNetworkMayHaveStartedAt)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
        val _tmpResponseAppliedAt: Instant? = entity.responseAppliedAt
        val _tmp_1: Long? = if (_tmpResponseAppliedAt == null) null else
            instantToEpochMilliseconds(_tmpResponseAppliedAt)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_1)
        }
        val _tmpAckCompletedAt: Instant? = entity.ackCompletedAt
        val _tmp_2: Long? = _tmpAckCompletedAt?.let { instantToEpochMilliseconds(it) }
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp_2)
        }
        statement.bindLong(8, instantToEpochMilliseconds(entity.updatedAt))
      }
    }
    this.__updateAdapterOfSyncPushLifecycleEntity = object :
        EntityDeleteOrUpdateAdapter<SyncPushLifecycleEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `sync_push_lifecycles` SET `id` = ?,`phase` = ?,`prepared_revision` = ?,`last_transition_revision` = ?,`network_may_have_started_at` = ?,`response_applied_at` = ?,`ack_completed_at` = ?,`updated_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncPushLifecycleEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, entity.phase)
        statement.bindLong(3, entity.preparedRevision)
        statement.bindLong(4, entity.lastTransitionRevision)
        val _tmpNetworkMayHaveStartedAt: Instant? = entity.networkMayHaveStartedAt
        val _tmp: Long? = if (_tmpNetworkMayHaveStartedAt == null) null else
            instantToEpochMilliseconds(_tmpNetworkMayHaveStartedAt)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
        val _tmpResponseAppliedAt: Instant? = entity.responseAppliedAt
        val _tmp_1: Long? = if (_tmpResponseAppliedAt == null) null else
            instantToEpochMilliseconds(_tmpResponseAppliedAt)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_1)
        }
        val _tmpAckCompletedAt: Instant? = entity.ackCompletedAt
        val _tmp_2: Long? = _tmpAckCompletedAt?.let { instantToEpochMilliseconds(it) }
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp_2)
        }
        statement.bindLong(8, instantToEpochMilliseconds(entity.updatedAt))
        statement.bindText(9, uuidToString(entity.id))
      }
    }
  }

  public override suspend fun insert(entity: SyncPushLifecycleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncPushLifecycleEntity.insert(_connection, entity)
  }

  public override suspend fun update(entity: SyncPushLifecycleEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfSyncPushLifecycleEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun getAll(): List<SyncPushLifecycleEntity> {
    val _sql: String = "SELECT * FROM sync_push_lifecycles ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfPreparedRevision: Int = getColumnIndexOrThrow(_stmt, "prepared_revision")
        val _columnIndexOfLastTransitionRevision: Int = getColumnIndexOrThrow(_stmt, "last_transition_revision")
        val _columnIndexOfNetworkMayHaveStartedAt: Int = getColumnIndexOrThrow(_stmt, "network_may_have_started_at")
        val _columnIndexOfResponseAppliedAt: Int = getColumnIndexOrThrow(_stmt, "response_applied_at")
        val _columnIndexOfAckCompletedAt: Int = getColumnIndexOrThrow(_stmt, "ack_completed_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SyncPushLifecycleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncPushLifecycleEntity
          val _tmpId: UUID = stringToUuid(_stmt.getText(_columnIndexOfId))
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpPreparedRevision: Long
          _tmpPreparedRevision = _stmt.getLong(_columnIndexOfPreparedRevision)
          val _tmpLastTransitionRevision: Long
          _tmpLastTransitionRevision = _stmt.getLong(_columnIndexOfLastTransitionRevision)
          val _tmpNetworkMayHaveStartedAt: Instant?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfNetworkMayHaveStartedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfNetworkMayHaveStartedAt)
          }
          _tmpNetworkMayHaveStartedAt = if (_tmp == null) {
            null
          } else {
            epochMillisecondsToInstant(_tmp)
          }
          val _tmpResponseAppliedAt: Instant?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfResponseAppliedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfResponseAppliedAt)
          }
          _tmpResponseAppliedAt = if (_tmp_1 == null) {
            null
          } else {
            epochMillisecondsToInstant(_tmp_1)
          }
          val _tmpAckCompletedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfAckCompletedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfAckCompletedAt)
          }
          _tmpAckCompletedAt = if (_tmp_2 == null) {
            null
          } else {
            epochMillisecondsToInstant(_tmp_2)
          }
          val _tmpUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
          _item = SyncPushLifecycleEntity(_tmpId,_tmpPhase,_tmpPreparedRevision,_tmpLastTransitionRevision,_tmpNetworkMayHaveStartedAt,_tmpResponseAppliedAt,_tmpAckCompletedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: UUID): Int {
    val _sql: String = "DELETE FROM sync_push_lifecycles WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuidToString(id))
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM sync_push_lifecycles"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
