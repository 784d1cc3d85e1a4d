package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.PackageUsageEntity

import java.time.Instant
import java.util.UUID

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
@Generated(value = ["androidx.room.RoomProcessor"])
public class PackageUsageDao_Impl(
  __db: RoomDatabase,
) : PackageUsageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPackageUsageEntity: EntityInsertAdapter<PackageUsageEntity>

  private val __deleteAdapterOfPackageUsageEntity: EntityDeleteOrUpdateAdapter<PackageUsageEntity>

  private val __updateAdapterOfPackageUsageEntity: EntityDeleteOrUpdateAdapter<PackageUsageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPackageUsageEntity = object : EntityInsertAdapter<PackageUsageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `package_usages` (`id`,`package_id`,`appointment_id`,`units`,`used_at`,`note`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PackageUsageEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.packageId))
        statement.bindText(3, RoomTypeConverters.uuidToString(entity.appointmentId))
        statement.bindLong(4, entity.units.toLong())
        statement.bindLong(5,
            RoomTypeConverters.instantToEpochMilliseconds(entity.usedAt))
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNote)
        }
        statement.bindLong(7,
            RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(8,
            RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        val _tmpDeletedAt: Instant? = entity.deletedAt
        val _tmp: Long? = if (_tmpDeletedAt == null) null else
            RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt)
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp)
        }
      }
    }
    this.__deleteAdapterOfPackageUsageEntity = object : EntityDeleteOrUpdateAdapter<PackageUsageEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `package_usages` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PackageUsageEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
      }
    }
    this.__updateAdapterOfPackageUsageEntity = object : EntityDeleteOrUpdateAdapter<PackageUsageEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `package_usages` SET `id` = ?,`package_id` = ?,`appointment_id` = ?,`units` = ?,`used_at` = ?,`note` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PackageUsageEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.packageId))
        statement.bindText(3, RoomTypeConverters.uuidToString(entity.appointmentId))
        statement.bindLong(4, entity.units.toLong())
        statement.bindLong(5,
            RoomTypeConverters.instantToEpochMilliseconds(entity.usedAt))
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNote)
        }
        statement.bindLong(7,
            RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(8,
            RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        val _tmpDeletedAt: Instant? = entity.deletedAt
        val _tmp: Long? = if (_tmpDeletedAt == null) null else
            RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt)
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp)
        }
        statement.bindText(10, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  public override suspend fun insert(entity: PackageUsageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPackageUsageEntity.insert(_connection, entity)
  }

  public override suspend fun delete(entity: PackageUsageEntity): Int = performSuspending(__db,
      false, true) { _connection ->
    var _result: Int = 0
    _result += __deleteAdapterOfPackageUsageEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun update(entity: PackageUsageEntity): Int = performSuspending(__db,
      false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfPackageUsageEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun getActiveByPackageIds(packageIds: List<UUID>):
      List<PackageUsageEntity> {
    val _sql: String = buildString {
      append("\n")
      append("        SELECT * FROM package_usages\n")
      append("        WHERE package_id IN (")
      val _inputSize: Int = packageIds.size
      appendPlaceholders(this, _inputSize)
      append(")")
      append("\n")
      append("          AND deleted_at IS NULL")
      append("\n")
      append("        ORDER BY package_id ASC, used_at DESC, created_at DESC, id ASC")
      append("\n")
      append("        ")
    }
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: UUID in packageIds) {
          _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(_item))
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveByAppointmentIds(appointmentIds: List<UUID>):
      List<PackageUsageEntity> {
    val _sql: String = buildString {
      append("\n")
      append("        SELECT * FROM package_usages\n")
      append("        WHERE appointment_id IN (")
      val _inputSize: Int = appointmentIds.size
      appendPlaceholders(this, _inputSize)
      append(")")
      append("\n")
      append("          AND deleted_at IS NULL")
      append("\n")
      append("        ORDER BY appointment_id ASC")
      append("\n")
      append("        ")
    }
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: UUID in appointmentIds) {
          _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(_item))
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(id: UUID): PackageUsageEntity? {
    val _sql: String = "SELECT * FROM package_usages WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: PackageUsageEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result = PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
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

  public override suspend fun getHistoryForPackage(packageId: UUID): List<PackageUsageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM package_usages
        |        WHERE package_id = ?
        |        ORDER BY used_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(packageId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveByAppointmentId(appointmentId: UUID): PackageUsageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM package_usages
        |        WHERE appointment_id = ?
        |          AND deleted_at IS NULL
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(appointmentId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: PackageUsageEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result = PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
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

  public override fun observeActiveForAppointment(appointmentId: UUID):
      Flow<List<PackageUsageEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM package_usages
        |        WHERE appointment_id = ?
        |          AND deleted_at IS NULL
        |        ORDER BY created_at DESC, id ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("package_usages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(appointmentId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveForPackage(packageId: UUID): List<PackageUsageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM package_usages
        |        WHERE package_id = ?
        |          AND deleted_at IS NULL
        |        ORDER BY used_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(packageId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveForClient(clientId: UUID): List<PackageUsageEntity> {
    val _sql: String = """
        |
        |        SELECT package_usages.*
        |        FROM package_usages
        |        INNER JOIN client_packages
        |            ON client_packages.id = package_usages.package_id
        |        WHERE client_packages.client_id = ?
        |          AND package_usages.deleted_at IS NULL
        |        ORDER BY package_usages.used_at DESC,
        |                 package_usages.created_at DESC,
        |                 package_usages.id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(clientId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeHistoryForPackage(packageId: UUID): Flow<List<PackageUsageEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM package_usages
        |        WHERE package_id = ?
        |        ORDER BY used_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("package_usages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(packageId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveForClient(clientId: UUID): Flow<List<PackageUsageEntity>> {
    val _sql: String = """
        |
        |        SELECT package_usages.*
        |        FROM package_usages
        |        INNER JOIN client_packages
        |            ON client_packages.id = package_usages.package_id
        |        WHERE client_packages.client_id = ?
        |          AND package_usages.deleted_at IS NULL
        |        ORDER BY package_usages.used_at DESC,
        |                 package_usages.created_at DESC,
        |                 package_usages.id ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("package_usages", "client_packages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(clientId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfUnits: Int = getColumnIndexOrThrow(_stmt, "units")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "used_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<PackageUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpPackageId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfPackageId)
          _tmpPackageId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpAppointmentId: UUID
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfAppointmentId)
          _tmpAppointmentId = RoomTypeConverters.stringToUuid(_tmp_2)
          val _tmpUnits: Int
          _tmpUnits = _stmt.getLong(_columnIndexOfUnits).toInt()
          val _tmpUsedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfUsedAt)
          _tmpUsedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCreatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpUpdatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpDeletedAt: Instant?
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_6 == null) null else
              RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result.add(PackageUsageEntity(
            id = _tmpId,
            packageId = _tmpPackageId,
            appointmentId = _tmpAppointmentId,
            units = _tmpUnits,
            usedAt = _tmpUsedAt,
            note = _tmpNote,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
