/*
 * Maps ClientPackageEntity objects to and from rows of the client_packages table over a Room
 * database. Writes go through two adapters built once in init. The insert and update adapters bind
 * the same twelve entity fields in the same column order, and the update binds the id a second
 * time for its WHERE clause. Every read follows one pattern: prepare the SQL, bind any UUID
 * arguments as text, look up each column by name, step through the rows rebuilding entities with
 * RoomTypeConverters, then close the statement in finally. Suspending methods run that work once
 * on a connection from performSuspending, while the observe methods wrap the same reading code in
 * a Flow that runs again when the client_packages table changes.
 */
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
import app.velvitix.core.database.entity.ClientPackageEntity
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ClientPackageDao on the RoomDatabase passed in. No method holds a connection between
 * calls: each one borrows a connection from that database for its block. Apart from the calls
 * themselves, the instance keeps only the database and the two adapters.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class ClientPackageDao_Impl(
  __db: RoomDatabase,
) : ClientPackageDao {
  /**
   * Database that every query and write in this class runs against; it is set once in init and
   * never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Insert writer that holds only the SQL text and the binding logic; insert passes the connection
   * in on each call.
   */
  private val __insertAdapterOfClientPackageEntity: EntityInsertAdapter<ClientPackageEntity>

  /**
   * Update writer that finds its row by id; like the insert adapter, it receives the connection
   * from the caller on each use.
   */
  private val __updateAdapterOfClientPackageEntity: EntityDeleteOrUpdateAdapter<ClientPackageEntity>
  /**
   * Builds both adapters once per DAO instance. In each adapter, the bind method must keep its
   * parameter positions in step with the column list in its SQL, or values land in the wrong
   * columns.
   */
  init {
    this.__db = __db
    // INSERT OR ABORT: a row that breaks a table constraint, for example a repeated value in a
    // unique or primary key column, stops the statement and surfaces as an exception instead of
    // overwriting the stored row.
    this.__insertAdapterOfClientPackageEntity = object : EntityInsertAdapter<ClientPackageEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `client_packages` (`id`,`client_id`,`title`,`total_units`,`prior_used_units`,`reference_price_minor`,`purchased_at`,`starts_at`,`expires_at`,`status_raw_value`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds parameters 1 to 12 in the order of the column list above, counting from 1 as SQLite
      // does. The UUIDs are stored as text through uuidToString, so stored ids are compared and
      // sorted as strings.
      protected override fun bind(statement: SQLiteStatement, entity: ClientPackageEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.clientId))
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.totalUnits.toLong())
        // The nullable Int is widened to Long because integers are bound as 64-bit values. For
        // example, priorUsedUnits = 3 binds 3L at position 5, while null binds SQL NULL so the
        // column stays empty instead of reading as zero.
        val _tmpPriorUsedUnits: Int? = entity.priorUsedUnits
        if (_tmpPriorUsedUnits == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpPriorUsedUnits.toLong())
        }
        // The amount in minor units is bound unchanged as a Long. A null binds NULL, meaning no
        // reference price is stored.
        val _tmpReferencePriceMinor: Long? = entity.referencePriceMinor
        if (_tmpReferencePriceMinor == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpReferencePriceMinor)
        }
        // Each nullable Instant is converted only when present. A null skips the converter and
        // binds NULL at its position: 7 for purchasedAt, 8 for startsAt and 9 for expiresAt.
        val _tmpPurchasedAt: Instant? = entity.purchasedAt
        val _tmp: Long? = if (_tmpPurchasedAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpPurchasedAt)
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp)
        }
        val _tmpStartsAt: Instant? = entity.startsAt
        val _tmp_1: Long? = if (_tmpStartsAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpStartsAt)
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_1)
        }
        val _tmpExpiresAt: Instant? = entity.expiresAt
        val _tmp_2: Long? = if (_tmpExpiresAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpExpiresAt)
        if (_tmp_2 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_2)
        }
        // Status text is stored exactly as the entity holds it; nothing here checks or maps its
        // value.
        statement.bindText(10, entity.statusRawValue)
        // createdAt and updatedAt are non-null, so both are always converted to Long values and
        // bound. The read methods read them back with getLong and epochMillisecondsToInstant.
        statement.bindLong(11, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(12, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
      }
    }
    // The SET list rewrites every column, including id. The row is matched on the same entity's
    // id, so its key value is written back unchanged.
    this.__updateAdapterOfClientPackageEntity = object :
        EntityDeleteOrUpdateAdapter<ClientPackageEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `client_packages` SET `id` = ?,`client_id` = ?,`title` = ?,`total_units` = ?,`prior_used_units` = ?,`reference_price_minor` = ?,`purchased_at` = ?,`starts_at` = ?,`expires_at` = ?,`status_raw_value` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

      // Binds the same twelve values as the insert adapter, plus position 13 for the WHERE clause,
      // which gives 13 placeholders in total. Adding a column means shifting this last position as
      // well.
      protected override fun bind(statement: SQLiteStatement, entity: ClientPackageEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.clientId))
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.totalUnits.toLong())
        val _tmpPriorUsedUnits: Int? = entity.priorUsedUnits
        if (_tmpPriorUsedUnits == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpPriorUsedUnits.toLong())
        }
        val _tmpReferencePriceMinor: Long? = entity.referencePriceMinor
        if (_tmpReferencePriceMinor == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpReferencePriceMinor)
        }
        val _tmpPurchasedAt: Instant? = entity.purchasedAt
        val _tmp: Long? = if (_tmpPurchasedAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpPurchasedAt)
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp)
        }
        val _tmpStartsAt: Instant? = entity.startsAt
        val _tmp_1: Long? = if (_tmpStartsAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpStartsAt)
        if (_tmp_1 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_1)
        }
        val _tmpExpiresAt: Instant? = entity.expiresAt
        val _tmp_2: Long? = if (_tmpExpiresAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpExpiresAt)
        if (_tmp_2 == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp_2)
        }
        statement.bindText(10, entity.statusRawValue)
        statement.bindLong(11, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(12, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        // The WHERE id binding reuses entity.id, so only a row already holding that id is changed.
        // If no row matches, nothing is written and handle reports zero.
        statement.bindText(13, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction: performSuspending is called with read-only
   * false and transaction true. A constraint abort is rethrown to the caller and no row is
   * written. The method returns Unit, so the caller gets no row id back.
   */
  public override suspend fun insert(entity: ClientPackageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClientPackageEntity.insert(_connection, entity)
  }

  /**
   * Returns the number of rows that handle reports as changed. The result is 0 when no row has
   * entity.id, so callers can detect a missing package from the return value.
   */
  public override suspend fun update(entity: ClientPackageEntity): Int = performSuspending(__db, false, true) { _connection ->
    val _result: Int = __updateAdapterOfClientPackageEntity.handle(_connection, entity)
    _result
  }

  /**
   * Reads the whole table, newest created_at first. Ties are broken by title and then by id text,
   * which gives a fixed order. For example, two packages with the same created_at titled "Yoga"
   * and "Pilates" come back as Pilates, then Yoga.
   */
  public override suspend fun getAllForAccountingOverview(): List<ClientPackageEntity> {
    // trimMargin removes everything up to each '|' and drops the blank first and last lines. The
    // spaces and newlines that remain do not change the query.
    val _sql: String = """
        |
        |        SELECT * FROM client_packages
        |        ORDER BY created_at DESC, title ASC, id ASC
        |        
        """.trimMargin()
    // Runs on a read-only connection without a transaction (true, false). The whole list is built
    // inside the block before it is returned.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement even when a column lookup or a converter
      // throws, so no statement is left open on the borrowed connection.
      try {
        // Column positions are looked up by name because SELECT * returns columns in the table's
        // own order. A column missing from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTotalUnits: Int = getColumnIndexOrThrow(_stmt, "total_units")
        val _columnIndexOfPriorUsedUnits: Int = getColumnIndexOrThrow(_stmt, "prior_used_units")
        val _columnIndexOfReferencePriceMinor: Int = getColumnIndexOrThrow(_stmt, "reference_price_minor")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchased_at")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // An empty table produces an empty list, never null.
        val _result: MutableList<ClientPackageEntity> = mutableListOf()
        // step returns true while a row is available. Each pass reads only the current row and
        // then builds one entity from it.
        while (_stmt.step()) {
          val _item: ClientPackageEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          // Turns the id text back into a UUID; text written by uuidToString at insert is read
          // back here.
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTotalUnits: Int
          // The column is read as a Long and narrowed with toInt, which keeps the low 32 bits. A
          // value written from an Int entity field always fits, so the round trip is exact.
          _tmpTotalUnits = _stmt.getLong(_columnIndexOfTotalUnits).toInt()
          // isNull is checked before getLong because an integer getter reads NULL as 0, which
          // would turn "no value" into a count of zero.
          val _tmpPriorUsedUnits: Int?
          if (_stmt.isNull(_columnIndexOfPriorUsedUnits)) {
            _tmpPriorUsedUnits = null
          } else {
            _tmpPriorUsedUnits = _stmt.getLong(_columnIndexOfPriorUsedUnits).toInt()
          }
          // A NULL amount stays null, so "no reference price" remains distinct from a price of 0.
          val _tmpReferencePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfReferencePriceMinor)) {
            _tmpReferencePriceMinor = null
          } else {
            _tmpReferencePriceMinor = _stmt.getLong(_columnIndexOfReferencePriceMinor)
          }
          // For each nullable timestamp, a NULL column stays null and the converter is not called.
          // Otherwise the stored Long goes through epochMillisecondsToInstant, the reverse of the
          // conversion used on write.
          val _tmpPurchasedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfPurchasedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfPurchasedAt)
          }
          _tmpPurchasedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpStartsAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartsAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          }
          _tmpStartsAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpExpiresAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _tmpExpiresAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          // The status comes back as the raw stored text; the code that reads it decides what it
          // means.
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          // Named arguments tie each value to its field by name, so the order of the constructor
          // parameters does not matter here.
          _item = ClientPackageEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            title = _tmpTitle,
            totalUnits = _tmpTotalUnits,
            priorUsedUnits = _tmpPriorUsedUnits,
            referencePriceMinor = _tmpReferencePriceMinor,
            purchasedAt = _tmpPurchasedAt,
            startsAt = _tmpStartsAt,
            expiresAt = _tmpExpiresAt,
            statusRawValue = _tmpStatusRawValue,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
          )
          _result.add(_item)
        }
        // The list returned from the block becomes the value of performSuspending and therefore
        // the method's result.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders depends on ids.size. For
   * example, three ids give "SELECT * FROM client_packages WHERE id IN (?,?,?) ORDER BY id ASC".
   */
  public override suspend fun getByIds(ids: List<UUID>): List<ClientPackageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM client_packages WHERE id IN (")
    val _inputSize: Int = ids.size
    // With zero ids, appendPlaceholders adds no placeholders and the loop below binds nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Rows are sorted by id text, not by the order of the ids list, so a caller that needs the
    // input order must reorder them. An id with no row is simply absent, and a repeated id does
    // not return its row twice.
    _stringBuilder.append(") ORDER BY id ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The binding index starts at 1 and advances once per id, so the kth id fills the kth
        // placeholder. The number of bindings always equals _inputSize.
        var _argIndex: Int = 1
        for (_item: UUID in ids) {
          _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(_item))
          _argIndex++
        }
        // Column lookup and row decoding from here on match getAllForAccountingOverview. Only the
        // SQL and its bindings differ.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTotalUnits: Int = getColumnIndexOrThrow(_stmt, "total_units")
        val _columnIndexOfPriorUsedUnits: Int = getColumnIndexOrThrow(_stmt, "prior_used_units")
        val _columnIndexOfReferencePriceMinor: Int = getColumnIndexOrThrow(_stmt, "reference_price_minor")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchased_at")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // The list can be shorter than ids when some ids match no row.
        val _result: MutableList<ClientPackageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ClientPackageEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTotalUnits: Int
          _tmpTotalUnits = _stmt.getLong(_columnIndexOfTotalUnits).toInt()
          val _tmpPriorUsedUnits: Int?
          if (_stmt.isNull(_columnIndexOfPriorUsedUnits)) {
            _tmpPriorUsedUnits = null
          } else {
            _tmpPriorUsedUnits = _stmt.getLong(_columnIndexOfPriorUsedUnits).toInt()
          }
          val _tmpReferencePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfReferencePriceMinor)) {
            _tmpReferencePriceMinor = null
          } else {
            _tmpReferencePriceMinor = _stmt.getLong(_columnIndexOfReferencePriceMinor)
          }
          val _tmpPurchasedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfPurchasedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfPurchasedAt)
          }
          _tmpPurchasedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpStartsAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartsAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          }
          _tmpStartsAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpExpiresAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _tmpExpiresAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _item_1 = ClientPackageEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            title = _tmpTitle,
            totalUnits = _tmpTotalUnits,
            priorUsedUnits = _tmpPriorUsedUnits,
            referencePriceMinor = _tmpReferencePriceMinor,
            purchasedAt = _tmpPurchasedAt,
            startsAt = _tmpStartsAt,
            expiresAt = _tmpExpiresAt,
            statusRawValue = _tmpStatusRawValue,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
          )
          // Adds the entities in the order the query sorted them, by ascending id text.
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 stops after the first match. The method returns null when no row has this id, rather
   * than throwing.
   */
  public override suspend fun getById(id: UUID): ClientPackageEntity? {
    val _sql: String = "SELECT * FROM client_packages WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id is bound as text in the same form that insert writes, so the equality in the
        // WHERE clause can match stored rows.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(id))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTotalUnits: Int = getColumnIndexOrThrow(_stmt, "total_units")
        val _columnIndexOfPriorUsedUnits: Int = getColumnIndexOrThrow(_stmt, "prior_used_units")
        val _columnIndexOfReferencePriceMinor: Int = getColumnIndexOrThrow(_stmt, "reference_price_minor")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchased_at")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // The value is assigned exactly once, in whichever branch runs after the single step.
        val _result: ClientPackageEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTotalUnits: Int
          _tmpTotalUnits = _stmt.getLong(_columnIndexOfTotalUnits).toInt()
          val _tmpPriorUsedUnits: Int?
          if (_stmt.isNull(_columnIndexOfPriorUsedUnits)) {
            _tmpPriorUsedUnits = null
          } else {
            _tmpPriorUsedUnits = _stmt.getLong(_columnIndexOfPriorUsedUnits).toInt()
          }
          val _tmpReferencePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfReferencePriceMinor)) {
            _tmpReferencePriceMinor = null
          } else {
            _tmpReferencePriceMinor = _stmt.getLong(_columnIndexOfReferencePriceMinor)
          }
          val _tmpPurchasedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfPurchasedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfPurchasedAt)
          }
          _tmpPurchasedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpStartsAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartsAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          }
          _tmpStartsAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpExpiresAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _tmpExpiresAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result = ClientPackageEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            title = _tmpTitle,
            totalUnits = _tmpTotalUnits,
            priorUsedUnits = _tmpPriorUsedUnits,
            referencePriceMinor = _tmpReferencePriceMinor,
            purchasedAt = _tmpPurchasedAt,
            startsAt = _tmpStartsAt,
            expiresAt = _tmpExpiresAt,
            statusRawValue = _tmpStatusRawValue,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          // No row was found for the id, so the result is null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters the rows by client_id and uses the same sort as the accounting overview. A client with
   * no packages, or an unknown client id, produces an empty list.
   */
  public override suspend fun getForClient(clientId: UUID): List<ClientPackageEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM client_packages
        |        WHERE client_id = ?
        |        ORDER BY created_at DESC, title ASC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // clientId is bound as text so that it compares with client_id values written by the
        // insert adapter.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(clientId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTotalUnits: Int = getColumnIndexOrThrow(_stmt, "total_units")
        val _columnIndexOfPriorUsedUnits: Int = getColumnIndexOrThrow(_stmt, "prior_used_units")
        val _columnIndexOfReferencePriceMinor: Int = getColumnIndexOrThrow(_stmt, "reference_price_minor")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchased_at")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // The list collects every package of the client, in created_at, title and id order.
        val _result: MutableList<ClientPackageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientPackageEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTotalUnits: Int
          _tmpTotalUnits = _stmt.getLong(_columnIndexOfTotalUnits).toInt()
          val _tmpPriorUsedUnits: Int?
          if (_stmt.isNull(_columnIndexOfPriorUsedUnits)) {
            _tmpPriorUsedUnits = null
          } else {
            _tmpPriorUsedUnits = _stmt.getLong(_columnIndexOfPriorUsedUnits).toInt()
          }
          val _tmpReferencePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfReferencePriceMinor)) {
            _tmpReferencePriceMinor = null
          } else {
            _tmpReferencePriceMinor = _stmt.getLong(_columnIndexOfReferencePriceMinor)
          }
          val _tmpPurchasedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfPurchasedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfPurchasedAt)
          }
          _tmpPurchasedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpStartsAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartsAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          }
          _tmpStartsAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpExpiresAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _tmpExpiresAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _item = ClientPackageEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            title = _tmpTitle,
            totalUnits = _tmpTotalUnits,
            priorUsedUnits = _tmpPriorUsedUnits,
            referencePriceMinor = _tmpReferencePriceMinor,
            purchasedAt = _tmpPurchasedAt,
            startsAt = _tmpStartsAt,
            expiresAt = _tmpExpiresAt,
            statusRawValue = _tmpStatusRawValue,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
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
   * Returns a Flow instead of a single value. createFlow runs the block when the Flow is
   * collected, and runs it again after writes that invalidate client_packages. Each run emits the
   * current row, or null if the row is missing.
   */
  public override fun observeById(id: UUID): Flow<ClientPackageEntity?> {
    val _sql: String = "SELECT * FROM client_packages WHERE id = ? LIMIT 1"
    // Invalidation works at table level: a write to any row of client_packages runs this query
    // again, not only a write to the row with this id. The array names every table the query
    // reads, so a query reading more tables would need them listed here.
    return createFlow(__db, false, arrayOf("client_packages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each run prepares its own statement and closes it in finally, so no statement outlives a
      // single emission.
      try {
        // The id is captured from the method argument, so every run of the Flow looks up the same
        // package.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(id))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTotalUnits: Int = getColumnIndexOrThrow(_stmt, "total_units")
        val _columnIndexOfPriorUsedUnits: Int = getColumnIndexOrThrow(_stmt, "prior_used_units")
        val _columnIndexOfReferencePriceMinor: Int = getColumnIndexOrThrow(_stmt, "reference_price_minor")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchased_at")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // On a later run the row may be gone, and then this Flow emits null.
        val _result: ClientPackageEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTotalUnits: Int
          _tmpTotalUnits = _stmt.getLong(_columnIndexOfTotalUnits).toInt()
          val _tmpPriorUsedUnits: Int?
          if (_stmt.isNull(_columnIndexOfPriorUsedUnits)) {
            _tmpPriorUsedUnits = null
          } else {
            _tmpPriorUsedUnits = _stmt.getLong(_columnIndexOfPriorUsedUnits).toInt()
          }
          val _tmpReferencePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfReferencePriceMinor)) {
            _tmpReferencePriceMinor = null
          } else {
            _tmpReferencePriceMinor = _stmt.getLong(_columnIndexOfReferencePriceMinor)
          }
          val _tmpPurchasedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfPurchasedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfPurchasedAt)
          }
          _tmpPurchasedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpStartsAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartsAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          }
          _tmpStartsAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpExpiresAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _tmpExpiresAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _result = ClientPackageEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            title = _tmpTitle,
            totalUnits = _tmpTotalUnits,
            priorUsedUnits = _tmpPriorUsedUnits,
            referencePriceMinor = _tmpReferencePriceMinor,
            purchasedAt = _tmpPurchasedAt,
            startsAt = _tmpStartsAt,
            expiresAt = _tmpExpiresAt,
            statusRawValue = _tmpStatusRawValue,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          // No matching row on this run, so null is emitted.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A Flow over one client's packages, sorted like getForClient. It emits the full list again
   * after each write that invalidates client_packages, and an empty list when the client has none.
   */
  public override fun observeForClient(clientId: UUID): Flow<List<ClientPackageEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM client_packages
        |        WHERE client_id = ?
        |        ORDER BY created_at DESC, title ASC, id ASC
        |        
        """.trimMargin()
    // Same watch setup as observeById: no transaction, and the only table watched is
    // client_packages.
    return createFlow(__db, false, arrayOf("client_packages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // clientId is bound again on every run, because each run prepares a fresh statement.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(clientId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTotalUnits: Int = getColumnIndexOrThrow(_stmt, "total_units")
        val _columnIndexOfPriorUsedUnits: Int = getColumnIndexOrThrow(_stmt, "prior_used_units")
        val _columnIndexOfReferencePriceMinor: Int = getColumnIndexOrThrow(_stmt, "reference_price_minor")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchased_at")
        val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expires_at")
        val _columnIndexOfStatusRawValue: Int = getColumnIndexOrThrow(_stmt, "status_raw_value")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // A new list is built on every run, so each emission is a separate list.
        val _result: MutableList<ClientPackageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientPackageEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTotalUnits: Int
          _tmpTotalUnits = _stmt.getLong(_columnIndexOfTotalUnits).toInt()
          val _tmpPriorUsedUnits: Int?
          if (_stmt.isNull(_columnIndexOfPriorUsedUnits)) {
            _tmpPriorUsedUnits = null
          } else {
            _tmpPriorUsedUnits = _stmt.getLong(_columnIndexOfPriorUsedUnits).toInt()
          }
          val _tmpReferencePriceMinor: Long?
          if (_stmt.isNull(_columnIndexOfReferencePriceMinor)) {
            _tmpReferencePriceMinor = null
          } else {
            _tmpReferencePriceMinor = _stmt.getLong(_columnIndexOfReferencePriceMinor)
          }
          val _tmpPurchasedAt: Instant?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfPurchasedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfPurchasedAt)
          }
          _tmpPurchasedAt = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpStartsAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfStartsAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfStartsAt)
          }
          _tmpStartsAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          val _tmpExpiresAt: Instant?
          val _tmp_4: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          _tmpExpiresAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          val _tmpStatusRawValue: String
          _tmpStatusRawValue = _stmt.getText(_columnIndexOfStatusRawValue)
          val _tmpCreatedAt: Instant
          val _tmp_5: Long
          _tmp_5 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
          val _tmpUpdatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          _item = ClientPackageEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            title = _tmpTitle,
            totalUnits = _tmpTotalUnits,
            priorUsedUnits = _tmpPriorUsedUnits,
            referencePriceMinor = _tmpReferencePriceMinor,
            purchasedAt = _tmpPurchasedAt,
            startsAt = _tmpStartsAt,
            expiresAt = _tmpExpiresAt,
            statusRawValue = _tmpStatusRawValue,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
          )
          // Each row is appended as it is read, which keeps the order set by the ORDER BY clause.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The companion carries only the list of converter classes this DAO asks for.
   */
  public companion object {
    /**
     * RoomTypeConverters is called directly by name, with no instance, so this DAO asks for no
     * converter classes and the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
