/*
 * Maps rows of the client_ledger_entries table to ClientLedgerEntryEntity objects and back through
 * Room's SQLite statement API. Writes go through two adapters built once in init, one that inserts
 * and one that rewrites a row matched by id, and both run inside a write transaction. Each read
 * prepares a statement, binds a UUID key as text, finds every column by name, and converts UUID
 * text and epoch-millisecond longs through RoomTypeConverters. It then closes the statement in a
 * finally block. Two methods return Flows that re-run their query whenever Room marks
 * client_ledger_entries as changed; the others are one-shot suspending reads.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.ClientLedgerEntryEntity

import java.time.Instant
import java.util.UUID

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * These suppressions only silence unchecked-cast and local-variable naming warnings across the
 * class and change no behavior. The class itself holds the database plus the two write adapters
 * and no other state, so every read method is independent of the others.
 */
@Suppress("Unchecked_CAST", "LocalVariableName")
class ClientLedgerEntryDao_Impl(
  __db: RoomDatabase,
) : ClientLedgerEntryDao {
  /**
   * This is the one database handle that every method passes to performSuspending or createFlow.
   * It must be assigned before the adapters are used. The adapters never hold it themselves; they
   * are handed a connection on each call instead.
   */
  private val __db: RoomDatabase

  /**
   * This adapter is created once and reused for every insert. Its createQuery text and its bind
   * indices must stay in step: placeholder n in the column list is filled by bind index n.
   */
  private val __insertAdapterOfClientLedgerEntryEntity: EntityInsertAdapter<ClientLedgerEntryEntity>

  /**
   * This adapter is created once and reused for every update. Its statement overwrites all fifteen
   * columns and picks the target row through a sixteenth placeholder, which is bound to the
   * entity's id.
   */
  private val __updateAdapterOfClientLedgerEntryEntity: EntityDeleteOrUpdateAdapter<ClientLedgerEntryEntity>
  init {
    // The constructor parameter has the same name as the field, so the this. qualifier is what
    // actually stores the handle. Without it the parameter would only be assigned to itself.
    this.__db = __db
    this.__insertAdapterOfClientLedgerEntryEntity = object : EntityInsertAdapter<ClientLedgerEntryEntity>() {
      // Because of OR ABORT, a constraint violation undoes this statement and throws. An existing
      // row is therefore neither skipped silently nor replaced. The fifteen columns listed here
      // line up, in this order, with bind indices 1 to 15 below.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `client_ledger_entries` (`id`,`client_id`,`kind_raw_value`,`balance_delta_minor`,`currency_code`,`occurred_at`,`title`,`note`,`appointment_id`,`package_id`,`reverses_entry_id`,`metadata_json`,`created_at`,`updated_at`,`voided_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameters are bound by 1-based position. Required fields bind directly. Nullable fields
      // bind SQL NULL when they are absent. UUIDs go in as text through uuidToString, and Instants
      // go in as longs through instantToEpochMilliseconds.
      protected override fun bind(statement: SQLiteStatement, entity: ClientLedgerEntryEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.clientId))
        statement.bindText(3, entity.kindRawValue)
        // balanceDeltaMinor is nullable, so a missing amount is stored as NULL rather than 0. The
        // read paths turn NULL back into null, which keeps "no amount" apart from a zero delta.
        val _tmpBalanceDeltaMinor: Long? = entity.balanceDeltaMinor
        if (_tmpBalanceDeltaMinor == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpBalanceDeltaMinor)
        }
        statement.bindText(5, entity.currencyCode)
        // occurredAt is required and is stored as a long. Storing it as a long is what lets the
        // ORDER BY clauses in the list queries sort entries by time numerically instead of as
        // text.
        statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.occurredAt))
        statement.bindText(7, entity.title)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNote)
        }
        val _tmpAppointmentId: UUID? = entity.appointmentId
        // The converter runs only when an appointment id is present. A null id skips conversion
        // entirely and reaches bindNull, so appointment_id stays NULL for entries that have no
        // appointment.
        val _tmp: String? = _tmpAppointmentId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp)
        }
        val _tmpPackageId: UUID? = entity.packageId
        val _tmp_1: String? = _tmpPackageId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmp_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_1)
        }
        val _tmpReversesEntryId: UUID? = entity.reversesEntryId
        // getCorrectionsForEntry filters on the text stored here. Leaving reversesEntryId null
        // keeps this row out of every such lookup, because a NULL column never equals a bound
        // value.
        val _tmp_2: String? = _tmpReversesEntryId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmp_2 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_2)
        }
        val _tmpMetadataJson: String? = entity.metadataJson
        if (_tmpMetadataJson == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMetadataJson)
        }
        // created_at is written on every insert and is the second sort key in every list query. It
        // decides the order between entries whose occurred_at values are equal.
        statement.bindLong(13, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(14, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        val _tmpVoidedAt: Instant? = entity.voidedAt
        // Only a present voidedAt is converted to a long. A null value binds NULL, so an entry
        // that was never voided keeps an empty voided_at column.
        val _tmp_3: Long? = _tmpVoidedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
        if (_tmp_3 == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmp_3)
        }
      }
    }
    // Bind indices 1 to 15 here repeat the insert adapter's bindings exactly. A column added to
    // the table must therefore be added to both adapters at the same position, and to every read
    // below.
    this.__updateAdapterOfClientLedgerEntryEntity = object : EntityDeleteOrUpdateAdapter<ClientLedgerEntryEntity>() {
      // Every column is rewritten, id included. Because the WHERE placeholder receives that same
      // id, the key never actually changes. OR ABORT makes a constraint failure throw and undo
      // this statement.
      protected override fun createQuery(): String = "UPDATE OR ABORT `client_ledger_entries` SET `id` = ?,`client_id` = ?,`kind_raw_value` = ?,`balance_delta_minor` = ?,`currency_code` = ?,`occurred_at` = ?,`title` = ?,`note` = ?,`appointment_id` = ?,`package_id` = ?,`reverses_entry_id` = ?,`metadata_json` = ?,`created_at` = ?,`updated_at` = ?,`voided_at` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ClientLedgerEntryEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, RoomTypeConverters.uuidToString(entity.clientId))
        statement.bindText(3, entity.kindRawValue)
        val _tmpBalanceDeltaMinor: Long? = entity.balanceDeltaMinor
        if (_tmpBalanceDeltaMinor == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpBalanceDeltaMinor)
        }
        statement.bindText(5, entity.currencyCode)
        statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.occurredAt))
        statement.bindText(7, entity.title)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNote)
        }
        val _tmpAppointmentId: UUID? = entity.appointmentId
        val _tmp: String? = _tmpAppointmentId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp)
        }
        val _tmpPackageId: UUID? = entity.packageId
        val _tmp_1: String? = _tmpPackageId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmp_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_1)
        }
        val _tmpReversesEntryId: UUID? = entity.reversesEntryId
        val _tmp_2: String? = _tmpReversesEntryId?.let { RoomTypeConverters.uuidToString(it) }
        if (_tmp_2 == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmp_2)
        }
        val _tmpMetadataJson: String? = entity.metadataJson
        if (_tmpMetadataJson == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMetadataJson)
        }
        statement.bindLong(13, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(14, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        val _tmpVoidedAt: Instant? = entity.voidedAt
        val _tmp_3: Long? = _tmpVoidedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
        if (_tmp_3 == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmp_3)
        }
        // Index 16 fills the WHERE id = ? placeholder. Binding entity.id here is what chooses the
        // row to overwrite, so an entity whose id has no stored row changes nothing.
        statement.bindText(16, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction, because performSuspending gets read-only
   * false and transaction true. It returns Unit, so no row id comes back, and a constraint failure
   * surfaces as an exception from this suspend call.
   */
  public override suspend fun insert(entity: ClientLedgerEntryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClientLedgerEntryEntity.insert(_connection, entity)
  }

  /**
   * Returns the number of rows the update changed, as counted by handle. The count is 0 when no
   * stored row has entity.id, which lets a caller tell a missed update from a successful one. The
   * call runs in a write transaction, like insert.
   */
  public override suspend fun updateForSyncApplication(entity: ClientLedgerEntryEntity): Int = performSuspending(__db, false, true) { _connection ->
    val _result: Int = __updateAdapterOfClientLedgerEntryEntity.handle(_connection, entity)
    _result
  }

  /**
   * Runs on a read-only connection outside a transaction and returns null when no row has this id.
   * LIMIT 1 stops the query at the first match.
   */
  public override suspend fun getById(id: UUID): ClientLedgerEntryEntity? {
    val _sql: String = "SELECT * FROM client_ledger_entries WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The key is bound as text from uuidToString. The adapters write ids through the same
        // converter, so a lookup matches a stored row only when both text forms agree exactly.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(id))
        // After SELECT *, each column is found by name, so the physical column order of the table
        // does not matter. A column missing from the result throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        val _result: ClientLedgerEntryEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          // id and client_id are read back as text and parsed into UUIDs by stringToUuid, which
          // mirrors the uuidToString call used on write.
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          // The stored long becomes an Instant again through epochMillisecondsToInstant, the
          // counterpart of the converter the adapters use for occurred_at.
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          // The UUID converter runs only on non-null text. A NULL appointment_id stays null
          // instead of being handed to stringToUuid.
          _tmpAppointmentId = _tmp_3?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          // reverses_entry_id follows the same NULL-first pattern, so an entry that reverses
          // nothing comes back with reversesEntryId set to null.
          _tmpReversesEntryId = _tmp_5?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          // voided_at may be NULL, and in that case voidedAt comes back as null without calling
          // the converter.
          _tmpVoidedAt = _tmp_8?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
          // Named arguments tie each value to its field, so this call does not depend on
          // constructor parameter order. The list queries below, by contrast, pass their values by
          // position.
          _result = ClientLedgerEntryEntity(
            id = _tmpId,
            clientId = _tmpClientId,
            kindRawValue = _tmpKindRawValue,
            balanceDeltaMinor = _tmpBalanceDeltaMinor,
            currencyCode = _tmpCurrencyCode,
            occurredAt = _tmpOccurredAt,
            title = _tmpTitle,
            note = _tmpNote,
            appointmentId = _tmpAppointmentId,
            packageId = _tmpPackageId,
            reversesEntryId = _tmpReversesEntryId,
            metadataJson = _tmpMetadataJson,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            voidedAt = _tmpVoidedAt,
          )
        } else {
          _result = null
        }
        // The value of this block is the result of performSuspending, so a missing row reaches the
        // caller as null rather than as an exception.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a missing column or a
        // failed conversion throws partway through the read.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of all ledger entries for every client. It runs the query when collection
   * starts and again each time Room marks client_ledger_entries as changed, and each run emits a
   * complete new list.
   */
  public override fun observeAllForDerivedIndex(): Flow<List<ClientLedgerEntryEntity>> {
    // Entries come newest first: by occurred_at descending, then created_at descending, then id
    // ascending as stored text. For example, two entries that both have occurred_at 5000, with
    // created_at 7000 and 6000, list the 7000 one first. A tie on both times falls back to the
    // smaller id text.
    val _sql: String = """
        |
        |        SELECT * FROM client_ledger_entries
        |        ORDER BY occurred_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    // false means the query is not wrapped in a transaction. The table array is the set Room
    // watches, so any write to client_ledger_entries, including one through insert or
    // updateForSyncApplication, triggers a new query and emission.
    return createFlow(__db, false, arrayOf("client_ledger_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up again on every re-run, because each emission prepares a
        // fresh statement on the connection that createFlow supplies.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        // A new list is built on every run, so no emission shares state with an earlier one. An
        // empty table produces an empty list rather than skipping the emission.
        val _result: MutableList<ClientLedgerEntryEntity> = mutableListOf()
        // Each step converts one row with the same null and converter rules as getById and appends
        // it. Because of that, list order is exactly the ORDER BY order.
        while (_stmt.step()) {
          val _item: ClientLedgerEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          _tmpAppointmentId = _tmp_3?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          _tmpReversesEntryId = _tmp_5?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_8?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
          // Values are passed by position here, so this call depends on the entity constructor
          // declaring its fifteen parameters in this exact order.
          _item =
            ClientLedgerEntryEntity(_tmpId,_tmpClientId,_tmpKindRawValue,_tmpBalanceDeltaMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpTitle,_tmpNote,_tmpAppointmentId,_tmpPackageId,_tmpReversesEntryId,_tmpMetadataJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        // The list is returned mutable but typed as List by the Flow, so collectors see each
        // emission as a read-only snapshot.
        _result
      } finally {
        // The statement is closed after every run, including runs that throw, so repeated
        // re-queries do not leave prepared statements open.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same ordering as observeAllForDerivedIndex, limited to one client. Room tracks
   * changes per table, not per row, so a write to another client's entries also re-runs this
   * query.
   */
  public override fun observeForClient(clientId: UUID): Flow<List<ClientLedgerEntryEntity>> {
    // trimMargin removes everything up to and including each line's '|'. That leaves a blank line
    // and indentation, which SQLite treats as whitespace, so the SQL text is unaffected.
    val _sql: String = """
        |
        |        SELECT * FROM client_ledger_entries
        |        WHERE client_id = ?
        |        ORDER BY occurred_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("client_ledger_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // clientId is bound before the column lookup. The comparison is plain text equality
        // against client_id, which the adapters write through uuidToString.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(clientId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        // If the client has no entries, the list stays empty and is still emitted. Collectors get
        // an empty list, not silence.
        val _result: MutableList<ClientLedgerEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientLedgerEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          _tmpAppointmentId = _tmp_3?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          _tmpReversesEntryId = _tmp_5?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_8?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
          _item =
            ClientLedgerEntryEntity(_tmpId,_tmpClientId,_tmpKindRawValue,_tmpBalanceDeltaMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpTitle,_tmpNote,_tmpAppointmentId,_tmpPackageId,_tmpReversesEntryId,_tmpMetadataJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The one-shot form of observeForClient, with identical SQL and order. It runs on a read-only
   * connection outside a transaction and returns an empty list for a client with no entries.
   */
  public override suspend fun getForClient(clientId: UUID): List<ClientLedgerEntryEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM client_ledger_entries
        |        WHERE client_id = ?
        |        ORDER BY occurred_at DESC, created_at DESC, id ASC
        |        
        """.trimMargin()
    // true, false means a read-only connection and no transaction. The query's own statement still
    // sees a consistent snapshot, but two separate calls may see different data.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, RoomTypeConverters.uuidToString(clientId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        // The result is collected in full before the suspend call returns. Memory use therefore
        // grows with the client's entry count, because this call has no paging.
        val _result: MutableList<ClientLedgerEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientLedgerEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          _tmpAppointmentId = _tmp_3?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          _tmpReversesEntryId = _tmp_5?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_8?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
          _item =
            ClientLedgerEntryEntity(_tmpId,_tmpClientId,_tmpKindRawValue,_tmpBalanceDeltaMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpTitle,_tmpNote,_tmpAppointmentId,_tmpPackageId,_tmpReversesEntryId,_tmpMetadataJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns entries tied to one appointment oldest first, the reverse of the client lists:
   * occurred_at ascending, then created_at ascending, then id ascending. For example, occurred_at
   * values 300, 100 and 200 come back as 100, 200, 300. Rows with a NULL appointment_id never
   * match, because = ? is never true for NULL.
   */
  public override suspend fun getForAppointment(appointmentId: UUID): List<ClientLedgerEntryEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM client_ledger_entries
        |        WHERE appointment_id = ?
        |        ORDER BY occurred_at ASC, created_at ASC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The appointment id is bound as uuidToString text, so it matches only appointment_id
        // values written through the same converter.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(appointmentId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        // Every matching row is converted with the same rules as the other reads. An appointment
        // with no entries yields an empty list.
        val _result: MutableList<ClientLedgerEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientLedgerEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          _tmpAppointmentId = _tmp_3?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          _tmpReversesEntryId = _tmp_5?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_8?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
          _item =
            ClientLedgerEntryEntity(_tmpId,_tmpClientId,_tmpKindRawValue,_tmpBalanceDeltaMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpTitle,_tmpNote,_tmpAppointmentId,_tmpPackageId,_tmpReversesEntryId,_tmpMetadataJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape and ascending order as getForAppointment, filtered on package_id, so the oldest
   * package entry comes first. Entries without a package are excluded.
   */
  public override suspend fun getForPackage(packageId: UUID): List<ClientLedgerEntryEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM client_ledger_entries
        |        WHERE package_id = ?
        |        ORDER BY occurred_at ASC, created_at ASC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // packageId is bound as converter text, compared by exact equality with package_id.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(packageId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        // Row conversion matches every other read, so a change to the entity's columns must be
        // made here as well as in the adapters.
        val _result: MutableList<ClientLedgerEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientLedgerEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          _tmpAppointmentId = _tmp_3?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          _tmpReversesEntryId = _tmp_5?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_8?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
          _item =
            ClientLedgerEntryEntity(_tmpId,_tmpClientId,_tmpKindRawValue,_tmpBalanceDeltaMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpTitle,_tmpNote,_tmpAppointmentId,_tmpPackageId,_tmpReversesEntryId,_tmpMetadataJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows whose reverses_entry_id equals the given id, oldest first. The entry itself is
   * not included, and only one level of the link is followed, so a correction of a correction does
   * not appear here.
   */
  public override suspend fun getCorrectionsForEntry(reversedEntryId: UUID): List<ClientLedgerEntryEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM client_ledger_entries
        |        WHERE reverses_entry_id = ?
        |        ORDER BY occurred_at ASC, created_at ASC, id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // reversedEntryId is bound as text and compared with reverses_entry_id as written by the
        // adapters. An id that nothing reverses gives an empty list.
        _stmt.bindText(1, RoomTypeConverters.uuidToString(reversedEntryId))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
        val _columnIndexOfBalanceDeltaMinor: Int = getColumnIndexOrThrow(_stmt, "balance_delta_minor")
        val _columnIndexOfCurrencyCode: Int = getColumnIndexOrThrow(_stmt, "currency_code")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurred_at")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAppointmentId: Int = getColumnIndexOrThrow(_stmt, "appointment_id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfReversesEntryId: Int = getColumnIndexOrThrow(_stmt, "reverses_entry_id")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfVoidedAt: Int = getColumnIndexOrThrow(_stmt, "voided_at")
        // The ascending order means that, when several corrections point at one entry, the
        // earliest by occurred_at and then created_at comes first.
        val _result: MutableList<ClientLedgerEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClientLedgerEntryEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpClientId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfClientId)
          _tmpClientId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpKindRawValue: String
          _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
          val _tmpBalanceDeltaMinor: Long?
          if (_stmt.isNull(_columnIndexOfBalanceDeltaMinor)) {
            _tmpBalanceDeltaMinor = null
          } else {
            _tmpBalanceDeltaMinor = _stmt.getLong(_columnIndexOfBalanceDeltaMinor)
          }
          val _tmpCurrencyCode: String
          _tmpCurrencyCode = _stmt.getText(_columnIndexOfCurrencyCode)
          val _tmpOccurredAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfOccurredAt)
          _tmpOccurredAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAppointmentId: UUID?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfAppointmentId)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfAppointmentId)
          }
          _tmpAppointmentId = _tmp_3?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpPackageId: UUID?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfPackageId)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfPackageId)
          }
          _tmpPackageId = _tmp_4?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpReversesEntryId: UUID?
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfReversesEntryId)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfReversesEntryId)
          }
          _tmpReversesEntryId = _tmp_5?.let { RoomTypeConverters.stringToUuid(it) }
          val _tmpMetadataJson: String?
          if (_stmt.isNull(_columnIndexOfMetadataJson)) {
            _tmpMetadataJson = null
          } else {
            _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          }
          val _tmpCreatedAt: Instant
          val _tmp_6: Long
          _tmp_6 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_6)
          val _tmpUpdatedAt: Instant
          val _tmp_7: Long
          _tmp_7 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_7)
          val _tmpVoidedAt: Instant?
          val _tmp_8: Long?
          if (_stmt.isNull(_columnIndexOfVoidedAt)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfVoidedAt)
          }
          _tmpVoidedAt = _tmp_8?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
          _item =
            ClientLedgerEntryEntity(_tmpId,_tmpClientId,_tmpKindRawValue,_tmpBalanceDeltaMinor,_tmpCurrencyCode,_tmpOccurredAt,_tmpTitle,_tmpNote,_tmpAppointmentId,_tmpPackageId,_tmpReversesEntryId,_tmpMetadataJson,_tmpCreatedAt,_tmpUpdatedAt,_tmpVoidedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // As with every read here, the statement is released in finally whether the loop finishes
        // or throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because RoomTypeConverters is called directly as an object in this
     * class. No converter instance has to be handed to the database for this DAO to work.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
