/*
 * Stores and reads client records in the clients table through Room's connection-based APIs.
 * Writes go through two adapters that are built once in init. Each adapter binds a ClientEntity's
 * fields to positional SQL parameters. Reads prepare a statement, bind any UUID arguments as text,
 * step through the result rows and rebuild ClientEntity objects field by field. RoomTypeConverters
 * handles every crossing between Kotlin and SQL: UUIDs become text, Instants become integers, and
 * absent optional values become SQL NULL. One-shot calls run through performSuspending, while the
 * observe methods return Flows from createFlow that re-run their query whenever the clients table
 * changes; the column-to-field mapping is repeated in every reader and in both adapters, so a
 * schema change has to be applied to each copy.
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
import app.velvitix.core.database.entity.ClientEntity

import java.time.Instant
import java.util.UUID

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Takes the RoomDatabase once at construction. Every method acquires its connection from that same
 * handle, so all reads and writes here share one database.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ClientDao_Impl(
    __db: RoomDatabase,
) : ClientDao {
    /**
     * Shared database handle. It is passed to performSuspending for one-shot calls and to
     * createFlow for observed queries; neither adapter reads it.
     */
    private val __db: RoomDatabase

    /**
     * Built once and reused by every insert call. It holds the INSERT text and the logic that
     * binds ten parameters.
     */
    private val __insertAdapterOfClientEntity: EntityInsertAdapter<ClientEntity>

    /**
     * Built once and reused by every update call. Its statement takes eleven parameters: ten for
     * the SET list and one for the WHERE clause.
     */
    private val __updateAdapterOfClientEntity: EntityDeleteOrUpdateAdapter<ClientEntity>
    init {
        this.__db = __db
        // OR ABORT makes a constraint violation abort the statement with an error. Because insert
        // returns Unit, such a failure reaches the caller only as an exception.
        this.__insertAdapterOfClientEntity = object : EntityInsertAdapter<ClientEntity>() {
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `clients` (`id`,`name`,`phone`,`important_info`,`note`,`birthday`,`source`,`created_at`,`updated_at`,`archived_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

            // Parameter positions 1 to 10 must follow the column order in createQuery exactly.
            // Reordering either the column list or these binds without the other would store
            // values in the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
                // The id is bound through the same uuidToString converter that every reader uses
                // to bind its lookup argument. This keeps the stored text comparable with the text
                // used in WHERE id = ? and WHERE id IN (...).
                statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
                // name has no null branch, so ClientEntity.name is non-nullable. It is always
                // bound as text.
                statement.bindText(2, entity.name)
                // Each optional text field is copied into a local so Kotlin can smart-cast it. A
                // null value binds SQL NULL and any other value binds text; phone, importantInfo,
                // note and source all follow this pattern.
                val _tmpPhone: String? = entity.phone
                if (_tmpPhone == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpPhone)
                }
                val _tmpImportantInfo: String? = entity.importantInfo
                if (_tmpImportantInfo == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpImportantInfo)
                }
                val _tmpNote: String? = entity.note
                if (_tmpNote == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpNote)
                }
                // birthday is converted only when present, and then bound as an integer. A null
                // Instant never reaches the converter and becomes SQL NULL instead.
                val _tmpBirthday: Instant? = entity.birthday
                val _tmp: Long? = if (_tmpBirthday == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpBirthday)
                if (_tmp == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmp)
                }
                val _tmpSource: String? = entity.source
                if (_tmpSource == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSource)
                }
                // createdAt and updatedAt are non-nullable. They are converted and bound directly,
                // with no null branch.
                statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
                statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
                // archivedAt follows the same null-or-convert path as birthday. A NULL stored here
                // is what observeActive selects and observeArchived excludes.
                val _tmpArchivedAt: Instant? = entity.archivedAt
                val _tmp_1: Long? = if (_tmpArchivedAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpArchivedAt)
                if (_tmp_1 == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmp_1)
                }
            }
        }
        // The SET list rewrites all ten columns, id included, and the row is located by the
        // trailing WHERE id = ?. A missing or unmatched row makes the statement change nothing
        // rather than fail.
        this.__updateAdapterOfClientEntity = object : EntityDeleteOrUpdateAdapter<ClientEntity>() {
            protected override fun createQuery(): String = "UPDATE OR ABORT `clients` SET `id` = ?,`name` = ?,`phone` = ?,`important_info` = ?,`note` = ?,`birthday` = ?,`source` = ?,`created_at` = ?,`updated_at` = ?,`archived_at` = ? WHERE `id` = ?"

            // Positions 1 to 10 repeat the insert binding exactly. Only position 11, at the end,
            // is specific to the update.
            protected override fun bind(statement: SQLiteStatement, entity: ClientEntity) {
                statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
                statement.bindText(2, entity.name)
                val _tmpPhone: String? = entity.phone
                if (_tmpPhone == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpPhone)
                }
                val _tmpImportantInfo: String? = entity.importantInfo
                if (_tmpImportantInfo == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpImportantInfo)
                }
                val _tmpNote: String? = entity.note
                if (_tmpNote == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpNote)
                }
                val _tmpBirthday: Instant? = entity.birthday
                val _tmp: Long? = if (_tmpBirthday == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpBirthday)
                if (_tmp == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmp)
                }
                val _tmpSource: String? = entity.source
                if (_tmpSource == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSource)
                }
                statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
                statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
                val _tmpArchivedAt: Instant? = entity.archivedAt
                val _tmp_1: Long? = if (_tmpArchivedAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpArchivedAt)
                if (_tmp_1 == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmp_1)
                }
                // Parameter 11 binds the same entity id as parameter 1. The row is therefore
                // matched by the id it already has, and the SET id = ? leaves the key unchanged.
                statement.bindText(11, RoomTypeConverters.uuidToString(entity.id))
            }
        }
    }

    /**
     * The flags request a writable connection (isReadOnly false) and a transaction (inTransaction
     * true). The insert therefore either completes or is rolled back as a unit.
     */
    public override suspend fun insert(entity: ClientEntity) {
        return performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfClientEntity.insert(_connection, entity)
        }
    }

    /**
     * Returns how many rows the UPDATE changed, which handle reports. For example, an entity whose
     * id is not in the table yields 0, and a matching id yields 1 when id identifies a single row.
     */
    public override suspend fun update(entity: ClientEntity): Int = performSuspending(__db, false, true) { _connection ->
        var _result: Int = 0
        // _result starts at 0 and is increased once by the adapter's count. The method therefore
        // never returns a negative value.
        _result += __updateAdapterOfClientEntity.handle(_connection, entity)
        _result
    }

    /**
     * The SQL is assembled on each call because the number of placeholders depends on the list
     * size. For example, three ids produce SELECT * FROM clients WHERE id IN (?,?,?) ORDER BY id
     * ASC.
     */
    public override suspend fun getByIds(ids: List<UUID>): List<ClientEntity> {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM clients WHERE id IN (")
        val _inputSize: Int = ids.size
        // appendPlaceholders writes one ? per id, separated by commas. An empty list leaves IN (),
        // which SQLite accepts and which matches no row, so the result is an empty list.
        appendPlaceholders(_stringBuilder, _inputSize)
        // Rows come back sorted by the id text, not in the order of the input list. Ids with no
        // stored row are simply absent, and a repeated id still returns its row only once.
        _stringBuilder.append(") ORDER BY id ASC")
        val _sql: String = _stringBuilder.toString()
        // The flags request a read-only connection with no transaction. The statement is prepared
        // inside the block so that it belongs to the connection it runs on.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SQLite parameters are numbered from 1. The counter advances once per id, so the
                // nth id fills the nth placeholder written above.
                var _argIndex: Int = 1
                for (_item in ids) {
                    val _tmp: String = RoomTypeConverters.uuidToString(_item)
                    _stmt.bindText(_argIndex, _tmp)
                    _argIndex++
                }
                // Column indexes are resolved by name once, before any row is read. A renamed or
                // missing column throws here at run time rather than producing a wrongly filled
                // entity.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
                val _columnIndexOfImportantInfo: Int = getColumnIndexOrThrow(_stmt, "important_info")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
                // The list starts empty and grows by one entity per row stepped. It is empty when
                // nothing matches.
                val _result: MutableList<ClientEntity> = mutableListOf()
                // Each step() moves to the next row and returns true while a row is available. The
                // loop ends on the first false.
                while (_stmt.step()) {
                    val _item_1: ClientEntity
                    val _tmpId: UUID
                    val _tmp_1: String
                    // id and name are read without an isNull check, so these columns are expected
                    // never to hold NULL. The id text is turned back into a UUID by stringToUuid.
                    _tmp_1 = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    // Nullable columns are checked with isNull before reading. This way a stored
                    // NULL becomes a Kotlin null rather than whatever getText would return for it.
                    val _tmpPhone: String?
                    if (_stmt.isNull(_columnIndexOfPhone)) {
                        _tmpPhone = null
                    } else {
                        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                    }
                    val _tmpImportantInfo: String?
                    if (_stmt.isNull(_columnIndexOfImportantInfo)) {
                        _tmpImportantInfo = null
                    } else {
                        _tmpImportantInfo = _stmt.getText(_columnIndexOfImportantInfo)
                    }
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    // birthday is read as a Long only when the column is not NULL. The value is
                    // then converted back to an Instant, so a NULL stays null all the way through.
                    val _tmpBirthday: Instant?
                    val _tmp_2: Long?
                    if (_stmt.isNull(_columnIndexOfBirthday)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getLong(_columnIndexOfBirthday)
                    }
                    _tmpBirthday = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpSource: String?
                    if (_stmt.isNull(_columnIndexOfSource)) {
                        _tmpSource = null
                    } else {
                        _tmpSource = _stmt.getText(_columnIndexOfSource)
                    }
                    // createdAt and updatedAt are read as Longs and converted without a null
                    // check, mirroring how the adapters always bind them.
                    val _tmpCreatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpUpdatedAt: Instant
                    val _tmp_4: Long
                    _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
                    val _tmpArchivedAt: Instant?
                    val _tmp_5: Long?
                    if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                        _tmp_5 = null
                    } else {
                        _tmp_5 = _stmt.getLong(_columnIndexOfArchivedAt)
                    }
                    _tmpArchivedAt = if (_tmp_5 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
                    // The arguments are passed by position. Their order must match ClientEntity's
                    // constructor parameters, or fields would be swapped silently whenever the
                    // types coincide.
                    _item_1 = ClientEntity(_tmpId,_tmpName,_tmpPhone,_tmpImportantInfo,_tmpNote,_tmpBirthday,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
                    _result.add(_item_1)
                }
                _result
            } finally {
                // Closing in finally releases the statement even when binding, a column lookup, a
                // conversion or the constructor throws.
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one client by id and returns null when no row matches. LIMIT 1 stops SQLite after
     * the first match.
     */
    public override suspend fun getById(id: UUID): ClientEntity? {
        val _sql: String = "SELECT * FROM clients WHERE id = ? LIMIT 1"
        // Runs read-only and outside a transaction, like getByIds.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Only one placeholder exists, so _argIndex stays at 1 and is never incremented.
                var _argIndex: Int = 1
                val _tmp: String = RoomTypeConverters.uuidToString(id)
                _stmt.bindText(_argIndex, _tmp)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
                val _columnIndexOfImportantInfo: Int = getColumnIndexOrThrow(_stmt, "important_info")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
                val _result: ClientEntity?
                if (_stmt.step()) {
                    val _tmpId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhone: String?
                    if (_stmt.isNull(_columnIndexOfPhone)) {
                        _tmpPhone = null
                    } else {
                        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                    }
                    val _tmpImportantInfo: String?
                    if (_stmt.isNull(_columnIndexOfImportantInfo)) {
                        _tmpImportantInfo = null
                    } else {
                        _tmpImportantInfo = _stmt.getText(_columnIndexOfImportantInfo)
                    }
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    val _tmpBirthday: Instant?
                    val _tmp_2: Long?
                    if (_stmt.isNull(_columnIndexOfBirthday)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getLong(_columnIndexOfBirthday)
                    }
                    _tmpBirthday = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpSource: String?
                    if (_stmt.isNull(_columnIndexOfSource)) {
                        _tmpSource = null
                    } else {
                        _tmpSource = _stmt.getText(_columnIndexOfSource)
                    }
                    val _tmpCreatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpUpdatedAt: Instant
                    val _tmp_4: Long
                    _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
                    val _tmpArchivedAt: Instant?
                    val _tmp_5: Long?
                    if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                        _tmp_5 = null
                    } else {
                        _tmp_5 = _stmt.getLong(_columnIndexOfArchivedAt)
                    }
                    _tmpArchivedAt = if (_tmp_5 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
                    // The mapping here is the same field-by-field rebuild used in getByIds, and it
                    // must be kept in step with it.
                    _result = ClientEntity(_tmpId,_tmpName,_tmpPhone,_tmpImportantInfo,_tmpNote,_tmpBirthday,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
                } else {
                    // Reached when the id has no row. The caller gets null rather than an
                    // exception.
                    _result = null
                }
                _result
            } finally {
                // Closes the statement on every path, including when the row fails to convert.
                _stmt.close()
            }
        }
    }

    /**
     * Returns a Flow that emits the current row for this id, or null, and emits again after
     * changes to the clients table. The invalidation is table-wide, so a write to any client
     * re-runs this query, not only a write to this id.
     */
    public override fun observeById(id: UUID): Flow<ClientEntity?> {
        val _sql: String = "SELECT * FROM clients WHERE id = ? LIMIT 1"
        // The false flag runs each query outside a transaction. The array names the tables whose
        // changes trigger a re-query; a join to another table would need that table added here.
        return createFlow(__db, false, arrayOf("clients")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                val _tmp: String = RoomTypeConverters.uuidToString(id)
                // The id is captured once when the Flow is created. Every re-run binds that same
                // value.
                _stmt.bindText(_argIndex, _tmp)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
                val _columnIndexOfImportantInfo: Int = getColumnIndexOrThrow(_stmt, "important_info")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
                // As in getById, null means no row currently has this id. The Flow keeps running
                // after a null, so it emits the entity once a matching row is inserted.
                val _result: ClientEntity?
                if (_stmt.step()) {
                    val _tmpId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhone: String?
                    if (_stmt.isNull(_columnIndexOfPhone)) {
                        _tmpPhone = null
                    } else {
                        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                    }
                    val _tmpImportantInfo: String?
                    if (_stmt.isNull(_columnIndexOfImportantInfo)) {
                        _tmpImportantInfo = null
                    } else {
                        _tmpImportantInfo = _stmt.getText(_columnIndexOfImportantInfo)
                    }
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    val _tmpBirthday: Instant?
                    val _tmp_2: Long?
                    if (_stmt.isNull(_columnIndexOfBirthday)) {
                        _tmp_2 = null
                    } else {
                        _tmp_2 = _stmt.getLong(_columnIndexOfBirthday)
                    }
                    _tmpBirthday = if (_tmp_2 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpSource: String?
                    if (_stmt.isNull(_columnIndexOfSource)) {
                        _tmpSource = null
                    } else {
                        _tmpSource = _stmt.getText(_columnIndexOfSource)
                    }
                    val _tmpCreatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpUpdatedAt: Instant
                    val _tmp_4: Long
                    _tmp_4 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
                    val _tmpArchivedAt: Instant?
                    val _tmp_5: Long?
                    if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                        _tmp_5 = null
                    } else {
                        _tmp_5 = _stmt.getLong(_columnIndexOfArchivedAt)
                    }
                    _tmpArchivedAt = if (_tmp_5 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_5)
                    // Uses the same positional constructor call as the other readers, so a change
                    // to ClientEntity's fields must be applied here too.
                    _result = ClientEntity(_tmpId,_tmpName,_tmpPhone,_tmpImportantInfo,_tmpNote,_tmpBirthday,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Each re-run prepares and closes its own statement; no statement is kept between
                // emissions.
                _stmt.close()
            }
        }
    }

    /**
     * Emits every client, archived or not, re-read after each change to the clients table.
     */
    public override fun observeAll(): Flow<List<ClientEntity>> {
        // trimMargin strips each line up to and including the | margin. The leftover leading
        // newline and spaces do not affect SQLite.
        val _sql: String = """
            |
            |        SELECT * FROM clients
            |        ORDER BY name ASC, created_at ASC, id ASC
            |        
            """.trimMargin()
        return createFlow(__db, false, arrayOf("clients")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
                val _columnIndexOfImportantInfo: Int = getColumnIndexOrThrow(_stmt, "important_info")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
                // The list is rebuilt from scratch on each re-run. Every emission is therefore a
                // full snapshot, not a diff.
                val _result: MutableList<ClientEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClientEntity
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhone: String?
                    if (_stmt.isNull(_columnIndexOfPhone)) {
                        _tmpPhone = null
                    } else {
                        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                    }
                    val _tmpImportantInfo: String?
                    if (_stmt.isNull(_columnIndexOfImportantInfo)) {
                        _tmpImportantInfo = null
                    } else {
                        _tmpImportantInfo = _stmt.getText(_columnIndexOfImportantInfo)
                    }
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    val _tmpBirthday: Instant?
                    val _tmp_1: Long?
                    if (_stmt.isNull(_columnIndexOfBirthday)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getLong(_columnIndexOfBirthday)
                    }
                    _tmpBirthday = if (_tmp_1 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
                    val _tmpSource: String?
                    if (_stmt.isNull(_columnIndexOfSource)) {
                        _tmpSource = null
                    } else {
                        _tmpSource = _stmt.getText(_columnIndexOfSource)
                    }
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpArchivedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfArchivedAt)
                    }
                    _tmpArchivedAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
                    // Built with the same positional mapping as the other list readers.
                    _item =
                        ClientEntity(_tmpId,_tmpName,_tmpPhone,_tmpImportantInfo,_tmpNote,_tmpBirthday,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Released after each run, whether the rows mapped cleanly or not.
                _stmt.close()
            }
        }
    }

    /**
     * Emits only clients whose archived_at is NULL, meaning those that were never archived or
     * whose archive time was cleared through update.
     */
    public override fun observeActive(): Flow<List<ClientEntity>> {
        val _sql: String = """
            |
            |        SELECT * FROM clients
            |        WHERE archived_at IS NULL
            |        ORDER BY name ASC, created_at ASC, id ASC
            |        
            """.trimMargin()
        // Watches the whole clients table. Archiving or restoring any client re-runs this query,
        // and the client then moves between this Flow and observeArchived.
        return createFlow(__db, false, arrayOf("clients")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
                val _columnIndexOfImportantInfo: Int = getColumnIndexOrThrow(_stmt, "important_info")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
                // Empty when every client is archived or the table is empty.
                val _result: MutableList<ClientEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClientEntity
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhone: String?
                    if (_stmt.isNull(_columnIndexOfPhone)) {
                        _tmpPhone = null
                    } else {
                        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                    }
                    val _tmpImportantInfo: String?
                    if (_stmt.isNull(_columnIndexOfImportantInfo)) {
                        _tmpImportantInfo = null
                    } else {
                        _tmpImportantInfo = _stmt.getText(_columnIndexOfImportantInfo)
                    }
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    val _tmpBirthday: Instant?
                    val _tmp_1: Long?
                    if (_stmt.isNull(_columnIndexOfBirthday)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getLong(_columnIndexOfBirthday)
                    }
                    _tmpBirthday = if (_tmp_1 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
                    val _tmpSource: String?
                    if (_stmt.isNull(_columnIndexOfSource)) {
                        _tmpSource = null
                    } else {
                        _tmpSource = _stmt.getText(_columnIndexOfSource)
                    }
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpArchivedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfArchivedAt)
                    }
                    _tmpArchivedAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
                    _item =
                        ClientEntity(_tmpId,_tmpName,_tmpPhone,_tmpImportantInfo,_tmpNote,_tmpBirthday,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closed after each run, like every other reader here.
                _stmt.close()
            }
        }
    }

    /**
     * Emits only clients with a stored archived_at. Together with observeActive it covers every
     * row exactly once, since each row's archived_at is either NULL or not.
     */
    public override fun observeArchived(): Flow<List<ClientEntity>> {
        val _sql: String = """
            |
            |        SELECT * FROM clients
            |        WHERE archived_at IS NOT NULL
            |        ORDER BY name ASC, created_at ASC, id ASC
            |        
            """.trimMargin()
        // Shares the table-wide invalidation of the other observe methods.
        return createFlow(__db, false, arrayOf("clients")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
                val _columnIndexOfImportantInfo: Int = getColumnIndexOrThrow(_stmt, "important_info")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfBirthday: Int = getColumnIndexOrThrow(_stmt, "birthday")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
                // Empty when no client has been archived.
                val _result: MutableList<ClientEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClientEntity
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpPhone: String?
                    if (_stmt.isNull(_columnIndexOfPhone)) {
                        _tmpPhone = null
                    } else {
                        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
                    }
                    val _tmpImportantInfo: String?
                    if (_stmt.isNull(_columnIndexOfImportantInfo)) {
                        _tmpImportantInfo = null
                    } else {
                        _tmpImportantInfo = _stmt.getText(_columnIndexOfImportantInfo)
                    }
                    val _tmpNote: String?
                    if (_stmt.isNull(_columnIndexOfNote)) {
                        _tmpNote = null
                    } else {
                        _tmpNote = _stmt.getText(_columnIndexOfNote)
                    }
                    val _tmpBirthday: Instant?
                    val _tmp_1: Long?
                    if (_stmt.isNull(_columnIndexOfBirthday)) {
                        _tmp_1 = null
                    } else {
                        _tmp_1 = _stmt.getLong(_columnIndexOfBirthday)
                    }
                    _tmpBirthday = if (_tmp_1 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
                    val _tmpSource: String?
                    if (_stmt.isNull(_columnIndexOfSource)) {
                        _tmpSource = null
                    } else {
                        _tmpSource = _stmt.getText(_columnIndexOfSource)
                    }
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpArchivedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfArchivedAt)
                    }
                    _tmpArchivedAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
                    // Uses the same positional constructor order as every other reader.
                    _item =
                        ClientEntity(_tmpId,_tmpName,_tmpPhone,_tmpImportantInfo,_tmpNote,_tmpBirthday,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpArchivedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Released on every path, ending each re-run cleanly.
                _stmt.close()
            }
        }
    }

    /**
     * Exposes which converter classes must be supplied to this DAO from outside.
     */
    public companion object {
        /**
         * Returns an empty list because RoomTypeConverters is called directly in the methods
         * above. No converter instance has to be provided when the DAO is constructed.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
