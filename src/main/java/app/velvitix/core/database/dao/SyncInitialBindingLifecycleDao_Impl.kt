package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.SyncInitialBindingLifecycleEntity

import java.time.Instant
import java.util.UUID

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SyncInitialBindingLifecycleDao_Impl(
  __db: RoomDatabase,
) : SyncInitialBindingLifecycleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncInitialBindingLifecycleEntity:
      EntityInsertAdapter<SyncInitialBindingLifecycleEntity>

  private val __updateAdapterOfSyncInitialBindingLifecycleEntity:
      EntityDeleteOrUpdateAdapter<SyncInitialBindingLifecycleEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSyncInitialBindingLifecycleEntity = object :
        EntityInsertAdapter<SyncInitialBindingLifecycleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sync_initial_binding_lifecycles` (`id`,`account_id`,`device_id`,`flow`,`phase`,`blocker`,`captured_store_revision`,`last_transition_revision`,`upload_session_id`,`upload_purpose`,`base_cursor`,`manifest_data`,`received_page_count`,`received_record_count`,`remote_state`,`remote_terminal_code`,`remote_result_cursor`,`remote_expires_at`,`remote_terminal_at`,`backup_completed_at`,`destructive_confirmed_at`,`network_may_have_started_at`,`remote_terminal_persisted_at`,`ack_completed_at`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity:
          SyncInitialBindingLifecycleEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.accountId))
        statement.bindText(3, RoomTypeConverters.uuidToString(entity.deviceId))
        val _tmpFlow: String? = entity.flow
        if (_tmpFlow == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFlow)
        }
        statement.bindText(5, entity.phase)
        val _tmpBlocker: String? = entity.blocker
        if (_tmpBlocker == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBlocker)
        }
        val _tmpCapturedStoreRevision: Long? = entity.capturedStoreRevision
        if (_tmpCapturedStoreRevision == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpCapturedStoreRevision)
        }
        statement.bindLong(8, entity.lastTransitionRevision)
        val _tmpUploadSessionId: UUID? = entity.uploadSessionId
        val _tmpUploadSessionId_1: String? = if (_tmpUploadSessionId == null) {
          null
        } else {
          RoomTypeConverters.uuidToString(_tmpUploadSessionId)
        }
        if (_tmpUploadSessionId_1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUploadSessionId_1)
        }
        val _tmpUploadPurpose: String? = entity.uploadPurpose
        if (_tmpUploadPurpose == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpUploadPurpose)
        }
        val _tmpBaseCursor: String? = entity.baseCursor
        if (_tmpBaseCursor == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpBaseCursor)
        }
        val _tmpManifestData: ByteArray? = entity.manifestData
        if (_tmpManifestData == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpManifestData)
        }
        statement.bindLong(13, entity.receivedPageCount.toLong())
        statement.bindLong(14, entity.receivedRecordCount.toLong())
        val _tmpRemoteState: String? = entity.remoteState
        if (_tmpRemoteState == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRemoteState)
        }
        val _tmpRemoteTerminalCode: String? = entity.remoteTerminalCode
        if (_tmpRemoteTerminalCode == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpRemoteTerminalCode)
        }
        val _tmpRemoteResultCursor: String? = entity.remoteResultCursor
        if (_tmpRemoteResultCursor == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRemoteResultCursor)
        }
        val _tmpRemoteExpiresAt: Instant? = entity.remoteExpiresAt
        val _tmpRemoteExpiresAt_1: Long? = if (_tmpRemoteExpiresAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpRemoteExpiresAt)
        }
        if (_tmpRemoteExpiresAt_1 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpRemoteExpiresAt_1)
        }
        val _tmpRemoteTerminalAt: Instant? = entity.remoteTerminalAt
        val _tmpRemoteTerminalAt_1: Long? = if (_tmpRemoteTerminalAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpRemoteTerminalAt)
        }
        if (_tmpRemoteTerminalAt_1 == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpRemoteTerminalAt_1)
        }
        val _tmpBackupCompletedAt: Instant? = entity.backupCompletedAt
        val _tmpBackupCompletedAt_1: Long? = if (_tmpBackupCompletedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpBackupCompletedAt)
        }
        if (_tmpBackupCompletedAt_1 == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpBackupCompletedAt_1)
        }
        val _tmpDestructiveConfirmedAt: Instant? = entity.destructiveConfirmedAt
        val _tmpDestructiveConfirmedAt_1: Long? = if (_tmpDestructiveConfirmedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpDestructiveConfirmedAt)
        }
        if (_tmpDestructiveConfirmedAt_1 == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpDestructiveConfirmedAt_1)
        }
        val _tmpNetworkMayHaveStartedAt: Instant? = entity.networkMayHaveStartedAt
        val _tmpNetworkMayHaveStartedAt_1: Long? = if (_tmpNetworkMayHaveStartedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpNetworkMayHaveStartedAt)
        }
        if (_tmpNetworkMayHaveStartedAt_1 == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpNetworkMayHaveStartedAt_1)
        }
        val _tmpRemoteTerminalPersistedAt: Instant? = entity.remoteTerminalPersistedAt
        val _tmpRemoteTerminalPersistedAt_1: Long? = if (_tmpRemoteTerminalPersistedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpRemoteTerminalPersistedAt)
        }
        if (_tmpRemoteTerminalPersistedAt_1 == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpRemoteTerminalPersistedAt_1)
        }
        val _tmpAckCompletedAt: Instant? = entity.ackCompletedAt
        val _tmpAckCompletedAt_1: Long? = if (_tmpAckCompletedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpAckCompletedAt)
        }
        if (_tmpAckCompletedAt_1 == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpAckCompletedAt_1)
        }
        statement.bindLong(25, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(26, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      }
    }
    this.__updateAdapterOfSyncInitialBindingLifecycleEntity = object :
        EntityDeleteOrUpdateAdapter<SyncInitialBindingLifecycleEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `sync_initial_binding_lifecycles` SET `id` = ?,`account_id` = ?,`device_id` = ?,`flow` = ?,`phase` = ?,`blocker` = ?,`captured_store_revision` = ?,`last_transition_revision` = ?,`upload_session_id` = ?,`upload_purpose` = ?,`base_cursor` = ?,`manifest_data` = ?,`received_page_count` = ?,`received_record_count` = ?,`remote_state` = ?,`remote_terminal_code` = ?,`remote_result_cursor` = ?,`remote_expires_at` = ?,`remote_terminal_at` = ?,`backup_completed_at` = ?,`destructive_confirmed_at` = ?,`network_may_have_started_at` = ?,`remote_terminal_persisted_at` = ?,`ack_completed_at` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity:
          SyncInitialBindingLifecycleEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.accountId))
        statement.bindText(3, RoomTypeConverters.uuidToString(entity.deviceId))
        val _tmpFlow: String? = entity.flow
        if (_tmpFlow == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFlow)
        }
        statement.bindText(5, entity.phase)
        val _tmpBlocker: String? = entity.blocker
        if (_tmpBlocker == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBlocker)
        }
        val _tmpCapturedStoreRevision: Long? = entity.capturedStoreRevision
        if (_tmpCapturedStoreRevision == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpCapturedStoreRevision)
        }
        statement.bindLong(8, entity.lastTransitionRevision)
        val _tmpUploadSessionId: UUID? = entity.uploadSessionId
        val _tmpUploadSessionId_1: String? = if (_tmpUploadSessionId == null) {
          null
        } else {
          RoomTypeConverters.uuidToString(_tmpUploadSessionId)
        }
        if (_tmpUploadSessionId_1 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUploadSessionId_1)
        }
        val _tmpUploadPurpose: String? = entity.uploadPurpose
        if (_tmpUploadPurpose == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpUploadPurpose)
        }
        val _tmpBaseCursor: String? = entity.baseCursor
        if (_tmpBaseCursor == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpBaseCursor)
        }
        val _tmpManifestData: ByteArray? = entity.manifestData
        if (_tmpManifestData == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpManifestData)
        }
        statement.bindLong(13, entity.receivedPageCount.toLong())
        statement.bindLong(14, entity.receivedRecordCount.toLong())
        val _tmpRemoteState: String? = entity.remoteState
        if (_tmpRemoteState == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpRemoteState)
        }
        val _tmpRemoteTerminalCode: String? = entity.remoteTerminalCode
        if (_tmpRemoteTerminalCode == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpRemoteTerminalCode)
        }
        val _tmpRemoteResultCursor: String? = entity.remoteResultCursor
        if (_tmpRemoteResultCursor == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRemoteResultCursor)
        }
        val _tmpRemoteExpiresAt: Instant? = entity.remoteExpiresAt
        val _tmpRemoteExpiresAt_1: Long? = if (_tmpRemoteExpiresAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpRemoteExpiresAt)
        }
        if (_tmpRemoteExpiresAt_1 == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpRemoteExpiresAt_1)
        }
        val _tmpRemoteTerminalAt: Instant? = entity.remoteTerminalAt
        val _tmpRemoteTerminalAt_1: Long? = if (_tmpRemoteTerminalAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpRemoteTerminalAt)
        }
        if (_tmpRemoteTerminalAt_1 == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpRemoteTerminalAt_1)
        }
        val _tmpBackupCompletedAt: Instant? = entity.backupCompletedAt
        val _tmpBackupCompletedAt_1: Long? = if (_tmpBackupCompletedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpBackupCompletedAt)
        }
        if (_tmpBackupCompletedAt_1 == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpBackupCompletedAt_1)
        }
        val _tmpDestructiveConfirmedAt: Instant? = entity.destructiveConfirmedAt
        val _tmpDestructiveConfirmedAt_1: Long? = if (_tmpDestructiveConfirmedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpDestructiveConfirmedAt)
        }
        if (_tmpDestructiveConfirmedAt_1 == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpDestructiveConfirmedAt_1)
        }
        val _tmpNetworkMayHaveStartedAt: Instant? = entity.networkMayHaveStartedAt
        val _tmpNetworkMayHaveStartedAt_1: Long? = if (_tmpNetworkMayHaveStartedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpNetworkMayHaveStartedAt)
        }
        if (_tmpNetworkMayHaveStartedAt_1 == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpNetworkMayHaveStartedAt_1)
        }
        val _tmpRemoteTerminalPersistedAt: Instant? = entity.remoteTerminalPersistedAt
        val _tmpRemoteTerminalPersistedAt_1: Long? = if (_tmpRemoteTerminalPersistedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpRemoteTerminalPersistedAt)
        }
        if (_tmpRemoteTerminalPersistedAt_1 == null) {
          statement.bindNull(23)
        } else {
          statement.bindLong(23, _tmpRemoteTerminalPersistedAt_1)
        }
        val _tmpAckCompletedAt: Instant? = entity.ackCompletedAt
        val _tmpAckCompletedAt_1: Long? = if (_tmpAckCompletedAt == null) {
          null
        } else {
          RoomTypeConverters.instantToEpochMilliseconds(_tmpAckCompletedAt)
        }
        if (_tmpAckCompletedAt_1 == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpAckCompletedAt_1)
        }
        statement.bindLong(25, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(26, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        statement.bindText(27, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  public override suspend fun insert(entity: SyncInitialBindingLifecycleEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSyncInitialBindingLifecycleEntity.insert(_connection, entity)
  }

  public override suspend fun update(entity: SyncInitialBindingLifecycleEntity): Int =
      performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfSyncInitialBindingLifecycleEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun getAll(): List<SyncInitialBindingLifecycleEntity> {
    val _sql: String =
        "SELECT * FROM sync_initial_binding_lifecycles ORDER BY id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "account_id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfFlow: Int = getColumnIndexOrThrow(_stmt, "flow")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfBlocker: Int = getColumnIndexOrThrow(_stmt, "blocker")
        val _columnIndexOfCapturedStoreRevision: Int = getColumnIndexOrThrow(_stmt,
            "captured_store_revision")
        val _columnIndexOfLastTransitionRevision: Int = getColumnIndexOrThrow(_stmt,
            "last_transition_revision")
        val _columnIndexOfUploadSessionId: Int = getColumnIndexOrThrow(_stmt, "upload_session_id")
        val _columnIndexOfUploadPurpose: Int = getColumnIndexOrThrow(_stmt, "upload_purpose")
        val _columnIndexOfBaseCursor: Int = getColumnIndexOrThrow(_stmt, "base_cursor")
        val _columnIndexOfManifestData: Int = getColumnIndexOrThrow(_stmt, "manifest_data")
        val _columnIndexOfReceivedPageCount: Int = getColumnIndexOrThrow(_stmt, "received_page_count")
        val _columnIndexOfReceivedRecordCount: Int = getColumnIndexOrThrow(_stmt,
            "received_record_count")
        val _columnIndexOfRemoteState: Int = getColumnIndexOrThrow(_stmt, "remote_state")
        val _columnIndexOfRemoteTerminalCode: Int = getColumnIndexOrThrow(_stmt,
            "remote_terminal_code")
        val _columnIndexOfRemoteResultCursor: Int = getColumnIndexOrThrow(_stmt,
            "remote_result_cursor")
        val _columnIndexOfRemoteExpiresAt: Int = getColumnIndexOrThrow(_stmt, "remote_expires_at")
        val _columnIndexOfRemoteTerminalAt: Int = getColumnIndexOrThrow(_stmt, "remote_terminal_at")
        val _columnIndexOfBackupCompletedAt: Int = getColumnIndexOrThrow(_stmt,
            "backup_completed_at")
        val _columnIndexOfDestructiveConfirmedAt: Int = getColumnIndexOrThrow(_stmt,
            "destructive_confirmed_at")
        val _columnIndexOfNetworkMayHaveStartedAt: Int = getColumnIndexOrThrow(_stmt,
            "network_may_have_started_at")
        val _columnIndexOfRemoteTerminalPersistedAt: Int = getColumnIndexOrThrow(_stmt,
            "remote_terminal_persisted_at")
        val _columnIndexOfAckCompletedAt: Int = getColumnIndexOrThrow(_stmt, "ack_completed_at")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<SyncInitialBindingLifecycleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncInitialBindingLifecycleEntity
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
          val _tmpFlow: String?
          if (_stmt.isNull(_columnIndexOfFlow)) {
            _tmpFlow = null
          } else {
            _tmpFlow = _stmt.getText(_columnIndexOfFlow)
          }
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpBlocker: String?
          if (_stmt.isNull(_columnIndexOfBlocker)) {
            _tmpBlocker = null
          } else {
            _tmpBlocker = _stmt.getText(_columnIndexOfBlocker)
          }
          val _tmpCapturedStoreRevision: Long?
          if (_stmt.isNull(_columnIndexOfCapturedStoreRevision)) {
            _tmpCapturedStoreRevision = null
          } else {
            _tmpCapturedStoreRevision = _stmt.getLong(_columnIndexOfCapturedStoreRevision)
          }
          val _tmpLastTransitionRevision: Long
          _tmpLastTransitionRevision = _stmt.getLong(_columnIndexOfLastTransitionRevision)
          val _tmpUploadSessionId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfUploadSessionId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfUploadSessionId)
          }
          _tmpUploadSessionId = if (_tmp_3 == null) {
            null
          } else {
            RoomTypeConverters.stringToUuid(_tmp_3)
          }
          val _tmpUploadPurpose: String?
          if (_stmt.isNull(_columnIndexOfUploadPurpose)) {
            _tmpUploadPurpose = null
          } else {
            _tmpUploadPurpose = _stmt.getText(_columnIndexOfUploadPurpose)
          }
          val _tmpBaseCursor: String?
          if (_stmt.isNull(_columnIndexOfBaseCursor)) {
            _tmpBaseCursor = null
          } else {
            _tmpBaseCursor = _stmt.getText(_columnIndexOfBaseCursor)
          }
          val _tmpManifestData: ByteArray?
          if (_stmt.isNull(_columnIndexOfManifestData)) {
            _tmpManifestData = null
          } else {
            _tmpManifestData = _stmt.getBlob(_columnIndexOfManifestData)
          }
          val _tmpReceivedPageCount: Int
          _tmpReceivedPageCount = _stmt.getLong(_columnIndexOfReceivedPageCount).toInt()
          val _tmpReceivedRecordCount: Int
          _tmpReceivedRecordCount = _stmt.getLong(_columnIndexOfReceivedRecordCount).toInt()
          val _tmpRemoteState: String?
          if (_stmt.isNull(_columnIndexOfRemoteState)) {
            _tmpRemoteState = null
          } else {
            _tmpRemoteState = _stmt.getText(_columnIndexOfRemoteState)
          }
          val _tmpRemoteTerminalCode: String?
          if (_stmt.isNull(_columnIndexOfRemoteTerminalCode)) {
            _tmpRemoteTerminalCode = null
          } else {
            _tmpRemoteTerminalCode = _stmt.getText(_columnIndexOfRemoteTerminalCode)
          }
          val _tmpRemoteResultCursor: String?
          if (_stmt.isNull(_columnIndexOfRemoteResultCursor)) {
            _tmpRemoteResultCursor = null
          } else {
            _tmpRemoteResultCursor = _stmt.getText(_columnIndexOfRemoteResultCursor)
          }
          val _tmpRemoteExpiresAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfRemoteExpiresAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfRemoteExpiresAt)
          }
          _tmpRemoteExpiresAt = if (_tmp_4 == null) {
            null
          } else {
            RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          }
          val _tmpRemoteTerminalAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfRemoteTerminalAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfRemoteTerminalAt)
          }
          _tmpRemoteTerminalAt = if (_tmp_5 == null) {
            null
          } else {
            RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          }
          val _tmpBackupCompletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfBackupCompletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfBackupCompletedAt)
          }
          _tmpBackupCompletedAt = if (_tmp_6 == null) {
            null
          } else {
            RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          }
          val _tmpDestructiveConfirmedAt: Instant?
          val _tmp_7: Long?
          if (_stmt.isNull(_columnIndexOfDestructiveConfirmedAt)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfDestructiveConfirmedAt)
          }
          _tmpDestructiveConfirmedAt = if (_tmp_7 == null) {
            null
          } else {
            RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          }
          val _tmpNetworkMayHaveStartedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfNetworkMayHaveStartedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfNetworkMayHaveStartedAt)
          }
          _tmpNetworkMayHaveStartedAt = if (_tmp_8 == null) {
            null
          } else {
            RoomTypeConverters.epochMillisecondsToInstant(_tmp_8)
          }
          val _tmpRemoteTerminalPersistedAt: Instant?
          val _tmp_9: Long?
          if (_stmt.isNull(_columnIndexOfRemoteTerminalPersistedAt)) {
            _tmp_9 = null
          } else {
            _tmp_9 = _stmt.getLong(_columnIndexOfRemoteTerminalPersistedAt)
          }
          _tmpRemoteTerminalPersistedAt = if (_tmp_9 == null) {
            null
          } else {
            RoomTypeConverters.epochMillisecondsToInstant(_tmp_9)
          }
          val _tmpAckCompletedAt: Instant?
          val _tmp_10: Long?
          if (_stmt.isNull(_columnIndexOfAckCompletedAt)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getLong(_columnIndexOfAckCompletedAt)
          }
          _tmpAckCompletedAt = if (_tmp_10 == null) {
            null
          } else {
            RoomTypeConverters.epochMillisecondsToInstant(_tmp_10)
          }
          val _tmpCreatedAt: Instant
          val _tmp_11: Long
          _tmp_11 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_11)
          val _tmpUpdatedAt: Instant
          val _tmp_12: Long
          _tmp_12 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_12)
          _item = SyncInitialBindingLifecycleEntity(_tmpId,_tmpAccountId,_tmpDeviceId,_tmpFlow,_tmpPhase,_tmpBlocker,_tmpCapturedStoreRevision,_tmpLastTransitionRevision,_tmpUploadSessionId,_tmpUploadPurpose,_tmpBaseCursor,_tmpManifestData,_tmpReceivedPageCount,_tmpReceivedRecordCount,_tmpRemoteState,_tmpRemoteTerminalCode,_tmpRemoteResultCursor,_tmpRemoteExpiresAt,_tmpRemoteTerminalAt,_tmpBackupCompletedAt,_tmpDestructiveConfirmedAt,_tmpNetworkMayHaveStartedAt,_tmpRemoteTerminalPersistedAt,_tmpAckCompletedAt,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: UUID): Int {
    val _sql: String = "DELETE FROM sync_initial_binding_lifecycles WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = RoomTypeConverters.uuidToString(id)
        _stmt.bindText(_argIndex, _tmp)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM sync_initial_binding_lifecycles"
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
