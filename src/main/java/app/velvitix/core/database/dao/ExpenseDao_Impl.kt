package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters.epochMillisecondsToInstant
import app.velvitix.core.database.RoomTypeConverters.instantToEpochMilliseconds
import app.velvitix.core.database.RoomTypeConverters.stringToUuid
import app.velvitix.core.database.RoomTypeConverters.uuidToString
import app.velvitix.core.database.entity.ExpenseEntity

import java.time.Instant
import java.util.UUID

import javax.annotation.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated("androidx.room.RoomProcessor")
@Suppress(names = arrayOf("UNCHECKED_CAST", "LocalVariableName"))
public class ExpenseDao_Impl(
  __db: RoomDatabase,
) : ExpenseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfExpenseEntity: EntityInsertAdapter<ExpenseEntity>

  private val __updateAdapterOfExpenseEntity: EntityDeleteOrUpdateAdapter<ExpenseEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfExpenseEntity = object : EntityInsertAdapter<ExpenseEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `expenses` (`id`,`title`,`amount_minor`,`currency_code`,`occurred_at`,`note`,`replaces_expense_id`,`created_at`,`updated_at`,`voided_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ExpenseEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.amountMinor)
        statement.bindText(4, entity.currencyCode)
        statement.bindLong(5, instantToEpochMilliseconds(entity.occurredAt))
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNote)
        }
        val _tmpReplacesExpenseId: UUID? = entity.replacesExpenseId
        val _tmpReplacesExpenseId_1: String? = if (_tmpReplacesExpenseId == null) null else
            uuidToString(_tmpReplacesExpenseId)
        if (_tmpReplacesExpenseId_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpReplacesExpenseId_1)
        }
        statement.bindLong(8, instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(9, instantToEpochMilliseconds(entity.updatedAt))
        val _tmpVoidedAt: Instant? = entity.voidedAt
        val _tmpVoidedAt_1: Long? = if (_tmpVoidedAt == null) null else
            instantToEpochMilliseconds(_tmpVoidedAt)
        if (_tmpVoidedAt_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpVoidedAt_1)
        }
      }
    }
    this.__updateAdapterOfExpenseEntity = object : EntityDeleteOrUpdateAdapter<ExpenseEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `expenses` SET `id` = ?,`title` = ?,`amount_minor` = ?,`currency_code` = ?,`occurred_at` = ?,`note` = ?,`replaces_expense_id` = ?,`created_at` = ?,`updated_at` = ?,`voided_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ExpenseEntity) {
        statement.bindText(1, uuidToString(entity.id))
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.amountMinor)
        statement.bindText(4, entity.currencyCode)
        statement.bindLong(5, instantToEpochMilliseconds(entity.occurredAt))
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpNote)
        }
        val _tmpReplacesExpenseId: UUID? = entity.replacesExpenseId
        val _tmpReplacesExpenseId_1: String? = if (_tmpReplacesExpenseId == null) null else
            uuidToString(_tmpReplacesExpenseId)
        if (_tmpReplacesExpenseId_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpReplacesExpenseId_1)
        }
        statement.bindLong(8, instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(9, instantToEpochMilliseconds(entity.updatedAt))
        val _tmpVoidedAt: Instant? = entity.voidedAt
        val _tmpVoidedAt_1: Long? = if (_tmpVoidedAt == null) null else
            instantToEpochMilliseconds(_tmpVoidedAt)
        if (_tmpVoidedAt_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpVoidedAt_1)
        }
        statement.bindText(11, uuidToString(entity.id))
      }
    }
  }

  public override suspend fun insert(entity: ExpenseEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfExpenseEntity.insert(_connection, entity)
  }

  public override suspend fun update(entity: ExpenseEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfExpenseEntity.handle(_connection, entity)
    _result
  }

  public override suspend fun getById(id: UUID): ExpenseEntity? {
    val _sql: String = "SELECT * FROM expenses WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, uuidToString(id))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amount_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfReplacesExpenseId: Int = getColumnIndexOrThrow(_stmt, "replaces_expense_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        val _result: ExpenseEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = epochMillisecondsToInstant(_tmp_1)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpReplacesExpenseId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfReplacesExpenseId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfReplacesExpenseId)
          }
          _tmpReplacesExpenseId = if (_tmp_2 == null) null else stringToUuid(_tmp_2)
          val _tmpCreatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = epochMillisecondsToInstant(_tmp_3)
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_4)
          val _tmpVoidedAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = if (_tmp_5 == null) null else epochMillisecondsToInstant(_tmp_5)
          _result = ExpenseEntity(
            id = _tmpId,
            title = _tmpTitle,
            amountMinor = _tmpAmountMinor,
            currencyCode = _tmpCurrencyCode,
            occurredAt = _tmpOccurredAt,
            note = _tmpNote,
            replacesExpenseId = _tmpReplacesExpenseId,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            voidedAt = _tmpVoidedAt,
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

  public override suspend fun getReplacementForExpense(expenseId: UUID): ExpenseEntity? {
    val _sql: String = "SELECT * FROM expenses WHERE replaces_expense_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, uuidToString(expenseId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amount_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfReplacesExpenseId: Int = getColumnIndexOrThrow(_stmt, "replaces_expense_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        val _result: ExpenseEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = epochMillisecondsToInstant(_tmp_1)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpReplacesExpenseId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfReplacesExpenseId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfReplacesExpenseId)
          }
          _tmpReplacesExpenseId = if (_tmp_2 == null) null else stringToUuid(_tmp_2)
          val _tmpCreatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = epochMillisecondsToInstant(_tmp_3)
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_4)
          val _tmpVoidedAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = if (_tmp_5 == null) null else epochMillisecondsToInstant(_tmp_5)
          _result = ExpenseEntity(
            id = _tmpId,
            title = _tmpTitle,
            amountMinor = _tmpAmountMinor,
            currencyCode = _tmpCurrencyCode,
            occurredAt = _tmpOccurredAt,
            note = _tmpNote,
            replacesExpenseId = _tmpReplacesExpenseId,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            voidedAt = _tmpVoidedAt,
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

  public override fun observeAllForDerivedHistory(): Flow<List<ExpenseEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM expenses
        |        ORDER BY occurred_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("expenses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amount_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfReplacesExpenseId: Int = getColumnIndexOrThrow(_stmt, "replaces_expense_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        val _result: MutableList<ExpenseEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExpenseEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = epochMillisecondsToInstant(_tmp_1)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpReplacesExpenseId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfReplacesExpenseId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfReplacesExpenseId)
          }
          _tmpReplacesExpenseId = if (_tmp_2 == null) null else stringToUuid(_tmp_2)
          val _tmpCreatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = epochMillisecondsToInstant(_tmp_3)
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_4)
          val _tmpVoidedAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = if (_tmp_5 == null) null else epochMillisecondsToInstant(_tmp_5)
          _item = ExpenseEntity(_tmpId,_tmpTitle,_tmpAmountMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpNote,_tmpReplacesExpenseId,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeInWindow(startInclusive: Instant, endExclusive: Instant):
      Flow<List<ExpenseEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM expenses
        |        WHERE occurred_at >= ?
        |          AND occurred_at < ?
        |        ORDER BY occurred_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("expenses")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, instantToEpochMilliseconds(startInclusive))
        _argIndex = 2
        _stmt.bindLong(_argIndex, instantToEpochMilliseconds(endExclusive))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amount_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfReplacesExpenseId: Int = getColumnIndexOrThrow(_stmt, "replaces_expense_id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        val _result: MutableList<ExpenseEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExpenseEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = stringToUuid(_tmp)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = epochMillisecondsToInstant(_tmp_1)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpReplacesExpenseId: UUID?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfReplacesExpenseId)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfReplacesExpenseId)
          }
          _tmpReplacesExpenseId = if (_tmp_2 == null) null else stringToUuid(_tmp_2)
          val _tmpCreatedAt: Instant
          val _tmp_3: Long
          _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = epochMillisecondsToInstant(_tmp_3)
          val _tmpUpdatedAt: Instant
          val _tmp_4: Long
          _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = epochMillisecondsToInstant(_tmp_4)
          val _tmpVoidedAt: Instant?
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = if (_tmp_5 == null) null else epochMillisecondsToInstant(_tmp_5)
          _item = ExpenseEntity(_tmpId,_tmpTitle,_tmpAmountMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpNote,_tmpReplacesExpenseId,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
