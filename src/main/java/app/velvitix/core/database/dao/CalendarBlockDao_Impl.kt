/*
 * Maps CalendarBlockEntity to and from calendar_blocks rows using Room's connection API. Both
 * write adapters are built once in init and share bindCalendarBlock, so inserts and updates bind
 * the ten columns in the same order. The update adapter also binds the id a second time for its
 * WHERE clause. Every read goes through queryCalendarBlocks, which prepares the SQL, binds the
 * arguments by position, turns each row back into an entity with RoomTypeConverters and closes the
 * statement. Suspend reads run through performSuspending. The observe methods wrap the same
 * queries in createFlow over calendar_blocks, so they re-query after any write to that table.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.CalendarBlockEntity
import kotlinx.coroutines.flow.Flow
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Runs against the calendar_blocks table of VelvitixDatabase_Impl. getById and observeById also
 * return soft-deleted rows; the active queries keep deleted_at IS NULL, overlap half-open and order
 * by starts_at, ends_at, created_at, id (the order of idx_calendar_blocks_active_interval).
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CalendarBlockDao_Impl(
    __db: RoomDatabase,
) : CalendarBlockDao {
    /**
     * The database that every suspend call and flow borrows its connection from.
     */
    private val __db: RoomDatabase

    /**
     * Built once and reused for every insert. OR ABORT makes a constraint violation throw out of
     * insert instead of replacing the existing row.
     */
    private val __insertAdapterOfCalendarBlockEntity: EntityInsertAdapter<CalendarBlockEntity>

    /**
     * Built once and reused for every update. handle reports how many rows the UPDATE touched.
     */
    private val __updateAdapterOfCalendarBlockEntity: EntityDeleteOrUpdateAdapter<CalendarBlockEntity>

    /**
     * The constructor parameter shares the field's name, so the fields are assigned through this.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfCalendarBlockEntity = object : EntityInsertAdapter<CalendarBlockEntity>() {
            // The column list must stay in the same order as the indices 1 to 10 in
            // bindCalendarBlock.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `calendar_blocks` (`id`,`title`,`note`,`starts_at`,`ends_at`,`is_all_day`,`time_zone_identifier`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: CalendarBlockEntity) {
                bindCalendarBlock(statement, entity)
            }
        }
        this.__updateAdapterOfCalendarBlockEntity = object : EntityDeleteOrUpdateAdapter<CalendarBlockEntity>() {
            // SET rewrites id with the value it already has, because both placeholders are bound
            // from entity.id. The WHERE placeholder is parameter 11.
            protected override fun createQuery(): String = "UPDATE OR ABORT `calendar_blocks` SET `id` = ?,`title` = ?,`note` = ?,`starts_at` = ?,`ends_at` = ?,`is_all_day` = ?,`time_zone_identifier` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: CalendarBlockEntity) {
                bindCalendarBlock(statement, entity)
                // Without this binding the WHERE placeholder stays NULL. id = NULL matches no row,
                // so the update would change nothing and report 0.
                statement.bindText(11, RoomTypeConverters.uuidToString(entity.id))
            }
        }
    }

    /**
     * Runs as a write (not read-only) inside a transaction. Returns Unit, so a failed insert shows
     * up only as an exception.
     */
    public override suspend fun insert(entity: CalendarBlockEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCalendarBlockEntity.insert(_connection, entity)
    }

    /**
     * Returns the number of rows changed. 0 means no block had this id.
     */
    public override suspend fun update(entity: CalendarBlockEntity): Int = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfCalendarBlockEntity.handle(_connection, entity)
    }

    /**
     * Has no deleted_at filter, so soft-deleted blocks are included. id breaks ties between blocks
     * with the same created_at, which keeps the order stable.
     */
    public override suspend fun getAll(): List<CalendarBlockEntity> = performSuspending(__db, true, false) { _connection ->
        queryCalendarBlocks(_connection, "SELECT * FROM calendar_blocks ORDER BY created_at ASC, id ASC")
    }

    /**
     * Read-only and outside a transaction. LIMIT 1 plus firstOrNull yields null when no row has
     * this id.
     */
    public override suspend fun getById(id: UUID): CalendarBlockEntity? = performSuspending(__db, true, false) { _connection ->
        queryCalendarBlocks(_connection, SELECT_BY_ID, RoomTypeConverters.uuidToString(id)).firstOrNull()
    }

    /**
     * Re-runs whenever anything in calendar_blocks changes, not only this row. It emits null while
     * the row is missing.
     */
    public override fun observeById(id: UUID): Flow<CalendarBlockEntity?> = createFlow(__db, false, arrayOf("calendar_blocks")) { _connection ->
        queryCalendarBlocks(_connection, SELECT_BY_ID, RoomTypeConverters.uuidToString(id)).firstOrNull()
    }

    /**
     * Converts both bounds to epoch milliseconds to match the stored columns. With bounds 1000 and
     * 2000, a block from 500 to 1000 is excluded because 1000 > 1000 fails, a block from 1999 to
     * 3000 is included, and a block from 2000 to 2500 is excluded because 2000 < 2000 fails.
     */
    public override suspend fun getActiveOverlapping(startInclusive: Instant, endExclusive: Instant): List<CalendarBlockEntity> =
        performSuspending(__db, true, false) { _connection ->
            queryCalendarBlocks(
                _connection,
                SELECT_ACTIVE_OVERLAPPING,
                RoomTypeConverters.instantToEpochMilliseconds(startInclusive),
                RoomTypeConverters.instantToEpochMilliseconds(endExclusive),
            )
        }

    /**
     * The bounds are fixed when this is called. Each change to calendar_blocks re-runs the same
     * window query and emits the whole list again.
     */
    public override fun observeActiveOverlapping(startInclusive: Instant, endExclusive: Instant): Flow<List<CalendarBlockEntity>> =
        createFlow(__db, false, arrayOf("calendar_blocks")) { _connection ->
            queryCalendarBlocks(
                _connection,
                SELECT_ACTIVE_OVERLAPPING,
                RoomTypeConverters.instantToEpochMilliseconds(startInclusive),
                RoomTypeConverters.instantToEpochMilliseconds(endExclusive),
            )
        }

    /**
     * Has no upper bound: it returns every active block still running at startInclusive or
     * starting later. A block ending exactly at startInclusive is left out, because ends_at must
     * be strictly greater.
     */
    public override suspend fun getActiveEndingAfter(startInclusive: Instant): List<CalendarBlockEntity> =
        performSuspending(__db, true, false) { _connection ->
            queryCalendarBlocks(
                _connection,
                "SELECT * FROM calendar_blocks WHERE deleted_at IS NULL AND ends_at > ? ORDER BY starts_at ASC, ends_at ASC, created_at ASC, id ASC",
                RoomTypeConverters.instantToEpochMilliseconds(startInclusive),
            )
        }

    /**
     * Fills parameters 1 to 10 for both adapters. Instants are stored as epoch milliseconds and
     * UUIDs as text. The nullable note and deleted_at are bound to NULL explicitly.
     */
    private fun bindCalendarBlock(statement: SQLiteStatement, entity: CalendarBlockEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, entity.title)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, _tmpNote)
        }
        // Both ends are stored in the same millisecond scale that the overlap queries compare
        // against.
        statement.bindLong(4, RoomTypeConverters.instantToEpochMilliseconds(entity.startsAt))
        statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.endsAt))
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as true for
        // any non-zero value.
        statement.bindLong(6, if (entity.isAllDay) 1L else 0L)
        statement.bindText(7, entity.timeZoneIdentifier)
        statement.bindLong(8, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(9, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        // A NULL deleted_at marks the block as active, which is the condition every active query
        // filters on.
        val _tmpDeletedAt: Instant? = entity.deletedAt
        if (_tmpDeletedAt == null) {
            statement.bindNull(10)
        } else {
            statement.bindLong(10, RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt))
        }
    }

    /**
     * Binds each argument in order (String as text, Long as integer) and reads every row.
     */
    private fun queryCalendarBlocks(_connection: SQLiteConnection, _stmtSql: String, vararg args: Any): List<CalendarBlockEntity> {
        // The statement is opened here and closed in finally, whatever happens in between.
        val _stmt: SQLiteStatement = _connection.prepare(_stmtSql)
        try {
            // Placeholders are numbered from 1. Every argument that is not a String is cast to
            // Long, so callers must pass only String or Long values.
            args.forEachIndexed { index, arg ->
                when (arg) {
                    is String -> _stmt.bindText(index + 1, arg)
                    else -> _stmt.bindLong(index + 1, arg as Long)
                }
            }
            // Columns are found by name before stepping through rows, so this code does not depend
            // on SELECT * column order. A missing column throws.
            val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
            val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
            val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
            val _columnIndexOfStartsAt: Int = getColumnIndexOrThrow(_stmt, "starts_at")
            val _columnIndexOfEndsAt: Int = getColumnIndexOrThrow(_stmt, "ends_at")
            val _columnIndexOfIsAllDay: Int = getColumnIndexOrThrow(_stmt, "is_all_day")
            val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt, "time_zone_identifier")
            val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
            val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
            val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
            val _result: MutableList<CalendarBlockEntity> = mutableListOf()
            // step returns false once the rows run out. A query with no match returns an empty
            // list.
            while (_stmt.step()) {
                _result.add(
                    CalendarBlockEntity(
                        id = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfId)),
                        title = _stmt.getText(_columnIndexOfTitle),
                        note = if (_stmt.isNull(_columnIndexOfNote)) null else _stmt.getText(_columnIndexOfNote),
                        startsAt = RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfStartsAt)),
                        endsAt = RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfEndsAt)),
                        isAllDay = _stmt.getLong(_columnIndexOfIsAllDay).toInt() != 0,
                        timeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier),
                        createdAt = RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfCreatedAt)),
                        updatedAt = RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfUpdatedAt)),
                        deletedAt = if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                            null
                        } else {
                            RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfDeletedAt))
                        },
                    ),
                )
            }
            // Each call returns a new list that no other code holds a reference to.
            return _result
        } finally {
            // Runs even when binding, column lookup or conversion throws, so the prepared
            // statement is released.
            _stmt.close()
        }
    }

    public companion object {
        /**
         * Shared by getById and observeById so the one-shot read and the observed read cannot
         * drift apart.
         */
        private const val SELECT_BY_ID: String = "SELECT * FROM calendar_blocks WHERE id = ? LIMIT 1"

        /**
         * Half-open overlap: a block must end after the window starts and start before the window
         * ends. Blocks that only touch the window edge are excluded.
         */
        private const val SELECT_ACTIVE_OVERLAPPING: String =
            "SELECT * FROM calendar_blocks WHERE deleted_at IS NULL AND ends_at > ? AND starts_at < ? ORDER BY starts_at ASC, ends_at ASC, created_at ASC, id ASC"

        /**
         * The generated code calls RoomTypeConverters directly, so this DAO needs no converter
         * instances passed in.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
