package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters.epochMillisecondsToInstant
import app.velvitix.core.database.RoomTypeConverters.instantToEpochMilliseconds
import app.velvitix.core.database.RoomTypeConverters.stringToUuid
import app.velvitix.core.database.RoomTypeConverters.uuidToString
import app.velvitix.core.database.entity.WorkScheduleVersionEntity

import java.time.Instant
import java.util.UUID

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "CONTEXT_RECEIVERS_DEPRECATED", "LocalVariableName", "REDUNDANT_PROJECTION", "FunctionName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class WorkScheduleVersionDao_Impl(
  __db: RoomDatabase,
) : WorkScheduleVersionDao() {
  private val __db: RoomDatabase

  private val __insertAdapterOfWorkScheduleVersionEntity: EntityInsertAdapter<WorkScheduleVersionEntity>

  private val __updateAdapterOfWorkScheduleVersionEntity: EntityDeleteOrUpdateAdapter<WorkScheduleVersionEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfWorkScheduleVersionEntity = object :
        EntityInsertAdapter<WorkScheduleVersionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `work_schedule_versions` (`id`,`work_schedule_id`,`effective_from_local_date`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorkScheduleVersionEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, uuidToString(entity.workScheduleId))
        statement.bindText(3, entity.effectiveFromLocalDate)
        statement.bindLong(4, instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(5, instantToEpochMilliseconds(entity.updatedAt))
        val _tmpDeletedAt: Long? = entity.deletedAt?.let {
          val _result: Long = instantToEpochMilliseconds(it)
          _result
        }
        if (_tmpDeletedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDeletedAt)
        }
      }
    }
    this.__updateAdapterOfWorkScheduleVersionEntity = object :
        EntityDeleteOrUpdateAdapter<WorkScheduleVersionEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `work_schedule_versions` SET `id` = ?,`work_schedule_id` = ?,`effective_from_local_date` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorkScheduleVersionEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, uuidToString(entity.workScheduleId))
        statement.bindText(3, entity.effectiveFromLocalDate)
        statement.bindLong(4, instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(5, instantToEpochMilliseconds(entity.updatedAt))
        val _tmpDeletedAt: Long? = entity.deletedAt?.let {
          val _result: Long = instantToEpochMilliseconds(it)
          _result
        }
        if (_tmpDeletedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpDeletedAt)
        }
        statement.bindText(7, uuidToString(entity.id))
      }
    }
  }

  protected override suspend fun insertUnchecked(entity: WorkScheduleVersionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorkScheduleVersionEntity.insert(_connection, entity)
  }

  public override suspend fun update(entity: WorkScheduleVersionEntity): Int = performSuspending(__db,
      false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfWorkScheduleVersionEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun insertIfNoActiveVersionForDate(entity: WorkScheduleVersionEntity):
      Boolean = performInTransactionSuspending(__db) {
    super.insertIfNoActiveVersionForDate(entity)
  }

  public override fun observeById(id: UUID): Flow<WorkScheduleVersionEntity?> {
    val _sql: String = "SELECT * FROM work_schedule_versions WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("work_schedule_versions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuidToString(id))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
        val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt,
            "effective_from_local_date")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: WorkScheduleVersionEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpWorkScheduleId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
          _tmpWorkScheduleId = stringToUuid(_tmp_1)
          val _tmpEffectiveFromLocalDate: String
          _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
          val _tmpCreatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = epochMillisecondsToInstant(_tmp_2)
          val _tmpUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
          val _tmpDeletedAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_4?.let {
            val _result_1: Instant = epochMillisecondsToInstant(it)
            _result_1
          }
          _result = WorkScheduleVersionEntity(
            id = _tmpId,
            workScheduleId = _tmpWorkScheduleId,
            effectiveFromLocalDate = _tmpEffectiveFromLocalDate,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          )
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveForSchedule(workScheduleId: UUID):
      Flow<List<WorkScheduleVersionEntity>> {
    val _sql: String =
        "\n        SELECT * FROM work_schedule_versions\n        WHERE work_schedule_id = ?\n          AND deleted_at IS NULL\n        ORDER BY effective_from_local_date ASC, created_at ASC, id ASC\n        "
    return createFlow(__db, false, arrayOf("work_schedule_versions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uuidToString(workScheduleId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
        val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt,
            "effective_from_local_date")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<WorkScheduleVersionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkScheduleVersionEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpWorkScheduleId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
          _tmpWorkScheduleId = stringToUuid(_tmp_1)
          val _tmpEffectiveFromLocalDate: String
          _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
          val _tmpCreatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = epochMillisecondsToInstant(_tmp_2)
          val _tmpUpdatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
          val _tmpDeletedAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = _tmp_4?.let {
            val _result_1: Instant = epochMillisecondsToInstant(it)
            _result_1
          }
          _item =
              WorkScheduleVersionEntity(_tmpId,_tmpWorkScheduleId,_tmpEffectiveFromLocalDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: UUID): WorkScheduleVersionEntity? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM work_schedule_versions WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uuidToString(id))
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
      val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt,
          "effective_from_local_date")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: WorkScheduleVersionEntity?
      if (_stmt.step()) {
        val _tmpId: UUID
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfId)
        _tmpId = stringToUuid(_tmp)
        val _tmpWorkScheduleId: UUID
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
        _tmpWorkScheduleId = stringToUuid(_tmp_1)
        val _tmpEffectiveFromLocalDate: String
        _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
        val _tmpCreatedAt: Instant
        val _tmp_2: Long
        _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = epochMillisecondsToInstant(_tmp_2)
        val _tmpUpdatedAt: Instant
        val _tmp_3: Long
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
        val _tmpDeletedAt: Instant?
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = _tmp_4?.let {
          val _result_1: Instant = epochMillisecondsToInstant(it)
          _result_1
        }
        _result = WorkScheduleVersionEntity(
          id = _tmpId,
          workScheduleId = _tmpWorkScheduleId,
          effectiveFromLocalDate = _tmpEffectiveFromLocalDate,
          createdAt = _tmpCreatedAt,
          updatedAt = _tmpUpdatedAt,
          deletedAt = _tmpDeletedAt,
        )
      } else {
        _result = null
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getActiveForSchedule(workScheduleId: UUID):
      List<WorkScheduleVersionEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "\n        SELECT * FROM work_schedule_versions\n        WHERE work_schedule_id = ?\n          AND deleted_at IS NULL\n        ORDER BY effective_from_local_date ASC, created_at ASC, id ASC\n        "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uuidToString(workScheduleId))
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
      val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt,
          "effective_from_local_date")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: MutableList<WorkScheduleVersionEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: WorkScheduleVersionEntity
        val _tmpId: UUID
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfId)
        _tmpId = stringToUuid(_tmp)
        val _tmpWorkScheduleId: UUID
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
        _tmpWorkScheduleId = stringToUuid(_tmp_1)
        val _tmpEffectiveFromLocalDate: String
        _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
        val _tmpCreatedAt: Instant
        val _tmp_2: Long
        _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = epochMillisecondsToInstant(_tmp_2)
        val _tmpUpdatedAt: Instant
        val _tmp_3: Long
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
        val _tmpDeletedAt: Instant?
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = _tmp_4?.let {
          val _result_1: Instant = epochMillisecondsToInstant(it)
          _result_1
        }
        _item =
            WorkScheduleVersionEntity(_tmpId,_tmpWorkScheduleId,_tmpEffectiveFromLocalDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        _result.add(_item)
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getActiveCandidatesForDate(
    workScheduleId: UUID,
    effectiveFromLocalDate: String,
  ): List<WorkScheduleVersionEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "\n        SELECT * FROM work_schedule_versions\n        WHERE work_schedule_id = ?\n          AND effective_from_local_date = ?\n          AND deleted_at IS NULL\n        ORDER BY created_at ASC, id ASC\n        LIMIT 2\n        "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uuidToString(workScheduleId))
      _argIndex = 2
      _stmt.bindText(_argIndex, effectiveFromLocalDate)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
      val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt,
          "effective_from_local_date")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: MutableList<WorkScheduleVersionEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: WorkScheduleVersionEntity
        val _tmpId: UUID
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfId)
        _tmpId = stringToUuid(_tmp)
        val _tmpWorkScheduleId: UUID
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
        _tmpWorkScheduleId = stringToUuid(_tmp_1)
        val _tmpEffectiveFromLocalDate: String
        _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
        val _tmpCreatedAt: Instant
        val _tmp_2: Long
        _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = epochMillisecondsToInstant(_tmp_2)
        val _tmpUpdatedAt: Instant
        val _tmp_3: Long
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
        val _tmpDeletedAt: Instant?
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = _tmp_4?.let {
          val _result_1: Instant = epochMillisecondsToInstant(it)
          _result_1
        }
        _item =
            WorkScheduleVersionEntity(_tmpId,_tmpWorkScheduleId,_tmpEffectiveFromLocalDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        _result.add(_item)
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getActiveEffectiveOnOrBefore(workScheduleId: UUID, localDate: String):
      List<WorkScheduleVersionEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "\n        SELECT * FROM work_schedule_versions\n        WHERE work_schedule_id = ?\n          AND deleted_at IS NULL\n          AND effective_from_local_date <= ?\n        ORDER BY effective_from_local_date DESC, created_at DESC, id DESC\n        "
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uuidToString(workScheduleId))
      _argIndex = 2
      _stmt.bindText(_argIndex, localDate)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
      val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt,
          "effective_from_local_date")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: MutableList<WorkScheduleVersionEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: WorkScheduleVersionEntity
        val _tmpId: UUID
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfId)
        _tmpId = stringToUuid(_tmp)
        val _tmpWorkScheduleId: UUID
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
        _tmpWorkScheduleId = stringToUuid(_tmp_1)
        val _tmpEffectiveFromLocalDate: String
        _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
        val _tmpCreatedAt: Instant
        val _tmp_2: Long
        _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = epochMillisecondsToInstant(_tmp_2)
        val _tmpUpdatedAt: Instant
        val _tmp_3: Long
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
        val _tmpDeletedAt: Instant?
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = _tmp_4?.let {
          val _result_1: Instant = epochMillisecondsToInstant(it)
          _result_1
        }
        _item =
            WorkScheduleVersionEntity(_tmpId,_tmpWorkScheduleId,_tmpEffectiveFromLocalDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        _result.add(_item)
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAll(): List<WorkScheduleVersionEntity> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM work_schedule_versions ORDER BY created_at ASC, id ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
      val _columnIndexOfEffectiveFromLocalDate: Int = getColumnIndexOrThrow(_stmt,
          "effective_from_local_date")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
      val _result: MutableList<WorkScheduleVersionEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: WorkScheduleVersionEntity
        val _tmpId: UUID
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfId)
        _tmpId = stringToUuid(_tmp)
        val _tmpWorkScheduleId: UUID
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
        _tmpWorkScheduleId = stringToUuid(_tmp_1)
        val _tmpEffectiveFromLocalDate: String
        _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
        val _tmpCreatedAt: Instant
        val _tmp_2: Long
        _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
        _tmpCreatedAt = epochMillisecondsToInstant(_tmp_2)
        val _tmpUpdatedAt: Instant
        val _tmp_3: Long
        _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
        _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_3)
        val _tmpDeletedAt: Instant?
        val _tmp_4: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmp_4 = null
        } else {
          _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        _tmpDeletedAt = _tmp_4?.let {
          val _result_1: Instant = epochMillisecondsToInstant(it)
          _result_1
        }
        _item =
            WorkScheduleVersionEntity(_tmpId,_tmpWorkScheduleId,_tmpEffectiveFromLocalDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
        _result.add(_item)
      }
      return@performSuspending _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
