/*
 * Implements ServiceDao on a RoomDatabase with explicit SQL. Writes bind each ServiceEntity field
 * to a positional parameter, and reads step through result rows and map the columns back into
 * ServiceEntity. Ids are stored as text and Instants as epoch milliseconds through
 * RoomTypeConverters, so the write and read paths must use matching conversions. One-shot calls
 * run through performSuspending, while the observe methods use createFlow on the services table so
 * they re-query after changes. Each read prepares its own statement and closes it in a finally
 * block.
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
import app.velvitix.core.database.entity.ServiceEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Suppresses the unchecked-cast warning and the naming warning for the underscore-prefixed locals
 * used throughout this class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ServiceDao_Impl(
    __db: RoomDatabase,
) : ServiceDao {
    /**
     * The database every statement runs on; assigned once in init from the constructor parameter
     * of the same name.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every insert call; binds a ServiceEntity into the INSERT OR
     * ABORT statement.
     */
    private val __insertAdapterOfServiceEntity: EntityInsertAdapter<ServiceEntity>

    /**
     * Built once in init and reused by every update call; binds all columns plus the id a second
     * time for the WHERE clause.
     */
    private val __updateAdapterOfServiceEntity: EntityDeleteOrUpdateAdapter<ServiceEntity>

    init {
        this.__db = __db
        this.__insertAdapterOfServiceEntity = object : EntityInsertAdapter<ServiceEntity>() {
            // The column list fixes the parameter positions used in bind, from 1 for id through 7
            // for archived_at. A column that is added or moved here must be moved in bind too.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `services` (`id`,`title`,`default_duration_minutes`,`default_price_minor`,`created_at`,`updated_at`,`archived_at`) VALUES (?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ServiceEntity) {
                statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
                statement.bindText(2, entity.title)
                // The Int duration is widened to Long for storage; reads narrow it back with
                // toInt.
                statement.bindLong(3, entity.defaultDurationMinutes.toLong())
                val _tmpDefaultPriceMinor: Long? = entity.defaultPriceMinor
                // A null default price is bound as SQL NULL in parameter 4, not as zero, so reads
                // can tell "no price" apart from a price of 0.
                if (_tmpDefaultPriceMinor == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, _tmpDefaultPriceMinor)
                }
                // Both timestamps go through the same converter pair used on read, so the stored
                // number and the parsed Instant must stay consistent.
                statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
                statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
                // archivedAt is converted only when it is set. A null leaves parameter 7 as NULL,
                // and that is what the active-services query filters on.
                val _tmpArchivedAt: Long? = entity.archivedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
                if (_tmpArchivedAt == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, _tmpArchivedAt)
                }
            }
        }
        this.__updateAdapterOfServiceEntity = object : EntityDeleteOrUpdateAdapter<ServiceEntity>() {
            // Rewrites every column, id included, on the row whose id matches parameter 8. If no
            // row matches, nothing changes and the update reports zero rows.
            protected override fun createQuery(): String = "UPDATE OR ABORT `services` SET `id` = ?,`title` = ?,`default_duration_minutes` = ?,`default_price_minor` = ?,`created_at` = ?,`updated_at` = ?,`archived_at` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: ServiceEntity) {
                // Parameters 1 to 7 are bound exactly as for insert, so the two adapters must
                // change together.
                statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
                statement.bindText(2, entity.title)
                statement.bindLong(3, entity.defaultDurationMinutes.toLong())
                val _tmpDefaultPriceMinor: Long? = entity.defaultPriceMinor
                if (_tmpDefaultPriceMinor == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, _tmpDefaultPriceMinor)
                }
                statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
                statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
                val _tmpArchivedAt: Long? = entity.archivedAt?.let { RoomTypeConverters.instantToEpochMilliseconds(it) }
                if (_tmpArchivedAt == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, _tmpArchivedAt)
                }
                // Parameter 8 feeds the WHERE clause. It is the same id as parameter 1, so an
                // update never changes a row's primary key.
                statement.bindText(8, RoomTypeConverters.uuidToString(entity.id))
            }
        }
    }

    /**
     * Runs as a write (not read-only) inside a transaction. With OR ABORT, an id that already
     * exists makes the insert fail with an exception instead of replacing the row.
     */
    public override suspend fun insert(entity: ServiceEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfServiceEntity.insert(_connection, entity)
    }

    /**
     * Returns the affected row count from handle: 1 when the row with this id was rewritten, 0
     * when no such row exists.
     */
    public override suspend fun update(entity: ServiceEntity): Int = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfServiceEntity.handle(_connection, entity)
    }

    /**
     * Runs read-only without a transaction and returns null when no row has the id.
     */
    public override suspend fun getById(id: UUID): ServiceEntity? = performSuspending(__db, true, false) { _connection ->
        val _stmtSql: String = "SELECT * FROM services WHERE id = ? LIMIT 1"
        // Each call prepares a fresh statement; the finally block closes it even when binding or
        // mapping throws.
        val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
        try {
            // The UUID is bound as text through the same converter used on insert, so the
            // comparison matches the stored form.
            _stmt.bindText(1, RoomTypeConverters.uuidToString(id))
            // Columns are looked up by name, so SELECT * works whatever the table's column order
            // is. A missing column throws here rather than reading the wrong field.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfDefaultDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "default_duration_minutes")
            val _columnIndexOfDefaultPriceMinor: Int = getColumnIndexOrThrow(_stmt, "default_price_minor")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
            val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
            val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
            val _result: ServiceEntity?
            if (_stmt.step()) {
                val _tmpId: UUID
                val _tmp: String
                _tmp = _stmt.getText(_columnIndexOfId)
                _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                val _tmpTitle: String
                _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                val _tmpDefaultDurationMinutes: Int
                // Read as Long and narrowed to Int to match the entity's field type.
                _tmpDefaultDurationMinutes = _stmt.getLong(_columnIndexOfDefaultDurationMinutes).toInt()
                val _tmpDefaultPriceMinor: Long?
                if (_stmt.isNull(_columnIndexOfDefaultPriceMinor)) {
                    _tmpDefaultPriceMinor = null
                } else {
                    _tmpDefaultPriceMinor = _stmt.getLong(_columnIndexOfDefaultPriceMinor)
                }
                val _tmpCreatedAt: Instant
                val _tmp_1: Long
                _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
                _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
                val _tmpUpdatedAt: Instant
                val _tmp_2: Long
                _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
                _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                val _tmpArchivedAt: Instant?
                val _tmp_3: Long?
                if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                    _tmp_3 = null
                } else {
                    _tmp_3 = _stmt.getLong(_columnIndexOfArchivedAt)
                }
                _tmpArchivedAt = _tmp_3?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                _result = ServiceEntity(
                    id = _tmpId,
                    title = _tmpTitle,
                    defaultDurationMinutes = _tmpDefaultDurationMinutes,
                    defaultPriceMinor = _tmpDefaultPriceMinor,
                    createdAt = _tmpCreatedAt,
                    updatedAt = _tmpUpdatedAt,
                    archivedAt = _tmpArchivedAt,
                )
            } else {
                _result = null
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Unlike getById, this returns a Flow that runs the same query again whenever the services
     * table is invalidated. It emits null while no row has the id and a new value after each
     * change.
     */
    public override fun observeById(id: UUID): Flow<ServiceEntity?> = createFlow(__db, false, arrayOf("services")) { _connection ->
        val _stmtSql: String = "SELECT * FROM services WHERE id = ? LIMIT 1"
        val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
        try {
            _stmt.bindText(1, RoomTypeConverters.uuidToString(id))
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfDefaultDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "default_duration_minutes")
            val _columnIndexOfDefaultPriceMinor: Int = getColumnIndexOrThrow(_stmt, "default_price_minor")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
            val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
            val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
            val _result: ServiceEntity?
            if (_stmt.step()) {
                val _tmpId: UUID
                val _tmp: String
                _tmp = _stmt.getText(_columnIndexOfId)
                _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                val _tmpTitle: String
                _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                val _tmpDefaultDurationMinutes: Int
                _tmpDefaultDurationMinutes = _stmt.getLong(_columnIndexOfDefaultDurationMinutes).toInt()
                val _tmpDefaultPriceMinor: Long?
                if (_stmt.isNull(_columnIndexOfDefaultPriceMinor)) {
                    _tmpDefaultPriceMinor = null
                } else {
                    _tmpDefaultPriceMinor = _stmt.getLong(_columnIndexOfDefaultPriceMinor)
                }
                val _tmpCreatedAt: Instant
                val _tmp_1: Long
                _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
                _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
                val _tmpUpdatedAt: Instant
                val _tmp_2: Long
                _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
                _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                val _tmpArchivedAt: Instant?
                val _tmp_3: Long?
                if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                    _tmp_3 = null
                } else {
                    _tmp_3 = _stmt.getLong(_columnIndexOfArchivedAt)
                }
                _tmpArchivedAt = _tmp_3?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                _result = ServiceEntity(
                    id = _tmpId,
                    title = _tmpTitle,
                    defaultDurationMinutes = _tmpDefaultDurationMinutes,
                    defaultPriceMinor = _tmpDefaultPriceMinor,
                    createdAt = _tmpCreatedAt,
                    updatedAt = _tmpUpdatedAt,
                    archivedAt = _tmpArchivedAt,
                )
            } else {
                _result = null
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Emits a new list each time the services table changes. No matching rows gives an empty list,
     * not null.
     */
    public override fun observeActive(): Flow<List<ServiceEntity>> = createFlow(__db, false, arrayOf("services")) { _connection ->
        val _stmtSql: String = """
        |
        |        SELECT * FROM services
        |        WHERE archived_at IS NULL
        |        ORDER BY title ASC, created_at ASC, id ASC
        |        
        """.trimMargin()
        // trimMargin has removed the leading '|' margins, so this is the same SQL as declared on
        // ServiceDao.
        val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
        try {
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfDefaultDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "default_duration_minutes")
            val _columnIndexOfDefaultPriceMinor: Int = getColumnIndexOrThrow(_stmt, "default_price_minor")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
            val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
            val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
            val _result: MutableList<ServiceEntity> = mutableListOf()
            // Steps until the rows run out, appending in the order ORDER BY produced. For example,
            // two services titled "Cut" are ordered by created_at, and if those are also equal, by
            // id.
            while (_stmt.step()) {
                val _item: ServiceEntity
                val _tmpId: UUID
                val _tmp: String
                _tmp = _stmt.getText(_columnIndexOfId)
                _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                val _tmpTitle: String
                _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                val _tmpDefaultDurationMinutes: Int
                _tmpDefaultDurationMinutes = _stmt.getLong(_columnIndexOfDefaultDurationMinutes).toInt()
                val _tmpDefaultPriceMinor: Long?
                if (_stmt.isNull(_columnIndexOfDefaultPriceMinor)) {
                    _tmpDefaultPriceMinor = null
                } else {
                    _tmpDefaultPriceMinor = _stmt.getLong(_columnIndexOfDefaultPriceMinor)
                }
                val _tmpCreatedAt: Instant
                val _tmp_1: Long
                _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
                _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
                val _tmpUpdatedAt: Instant
                val _tmp_2: Long
                _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
                _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                val _tmpArchivedAt: Instant?
                val _tmp_3: Long?
                if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                    _tmp_3 = null
                } else {
                    _tmp_3 = _stmt.getLong(_columnIndexOfArchivedAt)
                }
                _tmpArchivedAt = _tmp_3?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                _item = ServiceEntity(
                    id = _tmpId,
                    title = _tmpTitle,
                    defaultDurationMinutes = _tmpDefaultDurationMinutes,
                    defaultPriceMinor = _tmpDefaultPriceMinor,
                    createdAt = _tmpCreatedAt,
                    updatedAt = _tmpUpdatedAt,
                    archivedAt = _tmpArchivedAt,
                )
                // Rows are added one by one, and the list is returned only after the last step.
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    /**
     * Same as observeActive except for the filter: only rows whose archived_at is set come
     * through, so any service with an archive time appears here and not in the active list.
     */
    public override fun observeArchived(): Flow<List<ServiceEntity>> = createFlow(__db, false, arrayOf("services")) { _connection ->
        val _stmtSql: String = """
        |
        |        SELECT * FROM services
        |        WHERE archived_at IS NOT NULL
        |        ORDER BY title ASC, created_at ASC, id ASC
        |        
        """.trimMargin()
        val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
        try {
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfDefaultDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "default_duration_minutes")
            val _columnIndexOfDefaultPriceMinor: Int = getColumnIndexOrThrow(_stmt, "default_price_minor")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
            val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
            val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archived_at")
            // Starts empty, so a table with no archived services emits an empty list.
            val _result: MutableList<ServiceEntity> = mutableListOf()
            while (_stmt.step()) {
                val _item: ServiceEntity
                val _tmpId: UUID
                val _tmp: String
                _tmp = _stmt.getText(_columnIndexOfId)
                _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                val _tmpTitle: String
                _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                val _tmpDefaultDurationMinutes: Int
                _tmpDefaultDurationMinutes = _stmt.getLong(_columnIndexOfDefaultDurationMinutes).toInt()
                val _tmpDefaultPriceMinor: Long?
                if (_stmt.isNull(_columnIndexOfDefaultPriceMinor)) {
                    _tmpDefaultPriceMinor = null
                } else {
                    _tmpDefaultPriceMinor = _stmt.getLong(_columnIndexOfDefaultPriceMinor)
                }
                val _tmpCreatedAt: Instant
                val _tmp_1: Long
                _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
                _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
                val _tmpUpdatedAt: Instant
                val _tmp_2: Long
                _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
                _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                val _tmpArchivedAt: Instant?
                val _tmp_3: Long?
                if (_stmt.isNull(_columnIndexOfArchivedAt)) {
                    _tmp_3 = null
                } else {
                    // Every row here has passed archived_at IS NOT NULL, so this is the branch
                    // taken. The null check keeps the mapping identical to the other read paths.
                    _tmp_3 = _stmt.getLong(_columnIndexOfArchivedAt)
                }
                _tmpArchivedAt = _tmp_3?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                _item = ServiceEntity(
                    id = _tmpId,
                    title = _tmpTitle,
                    defaultDurationMinutes = _tmpDefaultDurationMinutes,
                    defaultPriceMinor = _tmpDefaultPriceMinor,
                    createdAt = _tmpCreatedAt,
                    updatedAt = _tmpUpdatedAt,
                    archivedAt = _tmpArchivedAt,
                )
                // Rows are appended in query order, title first, then created_at, then id.
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        /**
         * Reports that no converter classes need to be supplied for this DAO, because
         * RoomTypeConverters is called directly by name in every bind and read.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
