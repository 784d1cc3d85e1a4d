/*
 * Maps rows of the schedule_day_overrides table to ScheduleDayOverrideEntity objects and back,
 * implementing the abstract ScheduleDayOverrideDao on top of a RoomDatabase. Writes go through two
 * adapters built once in init. These bind entity fields to fixed SQL placeholders and run on a
 * writable connection inside a transaction. Reads prepare a statement, bind arguments, resolve
 * column indexes by name, step through the rows and rebuild entities through RoomTypeConverters,
 * closing the statement in a finally block. Two reads return Flows that re-run whenever the table
 * changes; the rest are one-shot suspending calls. Only rows whose deleted_at is NULL come back
 * from the active queries, while getAll and the id lookups also return rows with deleted_at set.
 */
package app.velvitix.core.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Receives the database through the constructor and keeps it for every query; each public method
 * overrides a declaration of ScheduleDayOverrideDao, and the one with a body in the base class is
 * reached through super.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class ScheduleDayOverrideDao_Impl(
    __db: RoomDatabase,
) : ScheduleDayOverrideDao() {
    /**
     * Shared by the adapter calls and every query below; each method obtains a connection from it
     * per call instead of holding one open.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by insertUnchecked, so its SQL text and bind order stay fixed
     * for the life of this object.
     */
    private val __insertAdapterOfScheduleDayOverrideEntity:
            EntityInsertAdapter<ScheduleDayOverrideEntity>

    /**
     * Used only by update; it binds the same seven values as the insert adapter, plus the id a
     * second time for the WHERE clause.
     */
    private val __updateAdapterOfScheduleDayOverrideEntity:
            EntityDeleteOrUpdateAdapter<ScheduleDayOverrideEntity>
    init {
        this.__db = __db
        this.__insertAdapterOfScheduleDayOverrideEntity = object :
            EntityInsertAdapter<ScheduleDayOverrideEntity>() {
            // OR ABORT makes a constraint conflict fail the statement and throw, undoing that
            // statement's changes instead of replacing or skipping the existing row. Placeholder
            // positions 1 to 7 follow the column list and must stay in step with the bind calls
            // below.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `schedule_day_overrides` (`id`,`work_schedule_id`,`local_date`,`kind_raw_value`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ScheduleDayOverrideEntity) {
                // The id is stored as the text RoomTypeConverters produces; every lookup binds ids
                // through the same converter, so a stored id and a queried id compare equal as
                // text.
                statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
                statement.bindText(2, RoomTypeConverters.uuidToString(entity.workScheduleId))
                // localDate and kindRawValue are bound exactly as given, with no parsing or
                // checking at this layer.
                statement.bindText(3, entity.localDate)
                statement.bindText(4, entity.kindRawValue)
                // Timestamps are stored as the long value the converter returns; every reader
                // turns them back with epochMillisecondsToInstant.
                statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
                statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
                // deletedAt is the only nullable field, so it alone needs a NULL branch; a NULL
                // here is what makes the row pass the deleted_at IS NULL filters of the active
                // queries.
                val _tmpDeletedAt: Instant? = entity.deletedAt
                if (_tmpDeletedAt == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt))
                }
            }
        }
        this.__updateAdapterOfScheduleDayOverrideEntity = object :
            EntityDeleteOrUpdateAdapter<ScheduleDayOverrideEntity>() {
            // Every column, id included, is rewritten from the entity and the row is picked by id,
            // so an entity whose id has no row changes nothing.
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `schedule_day_overrides` SET `id` = ?,`work_schedule_id` = ?,`local_date` = ?,`kind_raw_value` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: ScheduleDayOverrideEntity) {
                statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
                statement.bindText(2, RoomTypeConverters.uuidToString(entity.workScheduleId))
                statement.bindText(3, entity.localDate)
                statement.bindText(4, entity.kindRawValue)
                statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
                statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
                val _tmpDeletedAt: Instant? = entity.deletedAt
                if (_tmpDeletedAt == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindLong(7, RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt))
                }
                // Position 8 fills the WHERE placeholder with entity.id again, so the row matched
                // and the id written to it are always the same value and the key does not change.
                statement.bindText(8, RoomTypeConverters.uuidToString(entity.id))
            }
        }
    }

    /**
     * Runs on a writable connection inside a transaction (the false and true arguments), so a
     * failed insert leaves nothing behind; a constraint conflict surfaces as an exception, not as
     * a return value.
     */
    public override suspend fun insertUnchecked(entity: ScheduleDayOverrideEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfScheduleDayOverrideEntity.insert(_connection, entity)
    }

    /**
     * Returns the number of rows whose id matched entity.id and were rewritten, which is 0 when no
     * such row exists, so a caller can detect a missing row from the result.
     */
    public override suspend fun update(entity: ScheduleDayOverrideEntity): Int = performSuspending(__db, false, true) { _connection ->
        var _result: Int = 0
        // handle returns the changed-row count for this one entity; adding it to 0 makes _result
        // equal to that count.
        _result += __updateAdapterOfScheduleDayOverrideEntity.handle(_connection, entity)
        _result
    }

    // Runs the base implementation inside a single transaction.
    public override suspend fun insertIfNoActiveOverrideForDate(entity: ScheduleDayOverrideEntity): Boolean = performInTransactionSuspending(__db) {
        // The super@ qualifier runs the base class's body; a plain call would dispatch back to
        // this override and recurse without end. Whatever the base reads and writes happens inside
        // the transaction opened above, so it commits or rolls back as one unit.
        super@ScheduleDayOverrideDao_Impl.insertIfNoActiveOverrideForDate(entity)
    }

    public override fun observeById(id: UUID): Flow<ScheduleDayOverrideEntity?> {
        // LIMIT 1 stops after the first match; with an unknown id the query yields no row and the
        // flow emits null.
        val _sql: String = "SELECT * FROM schedule_day_overrides WHERE id = ? LIMIT 1"
        // The table list tells Room what to watch: any change to schedule_day_overrides re-runs
        // this block and emits a fresh result, even when the change touched some other row.
        return createFlow(__db, false, arrayOf("schedule_day_overrides")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
                // Column indexes are resolved by name on each run; getColumnIndexOrThrow throws if
                // the result set lacks a column, so the table schema and this mapping must keep
                // the same column names.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "local_date")
                val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
                val _result: ScheduleDayOverrideEntity?
                if (_stmt.step()) {
                    val _tmpId: UUID
                    val _tmp: String
                    // These columns are read without a NULL check, so they are treated as
                    // non-null; stringToUuid parses the stored text back into a UUID.
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpWorkScheduleId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
                    _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpKindRawValue: String
                    _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpDeletedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    _tmpDeletedAt = _tmp_4?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                    _result = ScheduleDayOverrideEntity(
                        id = _tmpId,
                        workScheduleId = _tmpWorkScheduleId,
                        localDate = _tmpLocalDate,
                        kindRawValue = _tmpKindRawValue,
                        createdAt = _tmpCreatedAt,
                        updatedAt = _tmpUpdatedAt,
                        deletedAt = _tmpDeletedAt,
                    )
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the prepared statement even when binding, a column
                // lookup or a conversion throws.
                _stmt.close()
            }
        }
    }

    /**
     * Emits the active overrides of one schedule whose local_date lies in a half-open range, start
     * included and end excluded, and emits again after every table change.
     */
    public override fun observeActiveInDateRange(
        workScheduleId: UUID,
        startLocalDateInclusive: String,
        endLocalDateExclusive: String,
    ): Flow<List<ScheduleDayOverrideEntity>> {
        // local_date is compared as text, so both the range and the ORDER BY follow SQLite string
        // ordering; they agree with calendar order only when the stored strings sort the same way
        // as the dates they name. Rows on the same date are ordered by created_at and then id, so
        // the order is stable across emissions.
        val _sql: String =
                "\n        SELECT * FROM schedule_day_overrides\n        WHERE work_schedule_id = ?\n          AND deleted_at IS NULL\n          AND local_date >= ?\n          AND local_date < ?\n        ORDER BY local_date ASC, created_at ASC, id ASC\n        "
        // The flow re-runs this whole block on every emission, so binding and column lookup are
        // repeated each time rather than done once.
        return createFlow(__db, false, arrayOf("schedule_day_overrides")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(workScheduleId))
                // Argument positions follow the placeholder order in the SQL: schedule id first,
                // then start, then end.
                _argIndex = 2
                _stmt.bindText(_argIndex, startLocalDateInclusive)
                _argIndex = 3
                _stmt.bindText(_argIndex, endLocalDateExclusive)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "local_date")
                val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
                // An empty list, never null, is emitted when nothing falls in the range; equal
                // start and end bounds always give an empty list, because no string is both >= and
                // < the same value.
                val _result: MutableList<ScheduleDayOverrideEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ScheduleDayOverrideEntity
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpWorkScheduleId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
                    _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpKindRawValue: String
                    _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpDeletedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    _tmpDeletedAt = _tmp_4?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                    // Arguments are passed by position here, so their order must match the
                    // ScheduleDayOverrideEntity constructor; the single-row readers name each
                    // parameter instead.
                    _item = ScheduleDayOverrideEntity(_tmpId,_tmpWorkScheduleId,_tmpLocalDate,_tmpKindRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same lookup as observeById but read once, on a read-only connection without a transaction
     * (the true and false arguments), returning null for an unknown id. Rows with deleted_at set
     * are returned as well, so a caller that wants only active rows has to check deletedAt itself.
     */
    public override suspend fun getById(id: UUID): ScheduleDayOverrideEntity? {
        val _sql: String = "SELECT * FROM schedule_day_overrides WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "local_date")
                val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
                val _result: ScheduleDayOverrideEntity?
                if (_stmt.step()) {
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpWorkScheduleId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
                    _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpKindRawValue: String
                    _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpDeletedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    _tmpDeletedAt = _tmp_4?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                    _result = ScheduleDayOverrideEntity(
                        id = _tmpId,
                        workScheduleId = _tmpWorkScheduleId,
                        localDate = _tmpLocalDate,
                        kindRawValue = _tmpKindRawValue,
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

    /**
     * Returns every active override of the schedule across all dates, in the same date,
     * created_at, id order as the range query; an unknown schedule id gives an empty list.
     */
    public override suspend fun getActiveForSchedule(workScheduleId: UUID): List<ScheduleDayOverrideEntity> {
        val _sql: String =
                "\n        SELECT * FROM schedule_day_overrides\n        WHERE work_schedule_id = ?\n          AND deleted_at IS NULL\n        ORDER BY local_date ASC, created_at ASC, id ASC\n        "
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(workScheduleId))
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "local_date")
                val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
                val _result: MutableList<ScheduleDayOverrideEntity> = mutableListOf()
                // Each step adds one row, so the list holds every active row of the schedule at
                // once, with no paging.
                while (_stmt.step()) {
                    val _item: ScheduleDayOverrideEntity
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpWorkScheduleId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
                    _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpKindRawValue: String
                    _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpDeletedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    _tmpDeletedAt = _tmp_4?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                    _item = ScheduleDayOverrideEntity(_tmpId,_tmpWorkScheduleId,_tmpLocalDate,_tmpKindRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Matches the localDate argument against the stored text exactly, with no range or
     * normalisation, so a differently formatted string for the same day finds nothing.
     */
    public override suspend fun getActiveCandidatesForDate(workScheduleId: UUID, localDate: String):
            List<ScheduleDayOverrideEntity> {
        // LIMIT 2 caps the result at two rows. An empty list means no active override for that
        // date, one row means exactly one, and two rows mean at least two, so a caller can spot a
        // duplicate without reading every match. Ordering by created_at then id puts the
        // earliest-created row first.
        val _sql: String =
                "\n        SELECT * FROM schedule_day_overrides\n        WHERE work_schedule_id = ?\n          AND local_date = ?\n          AND deleted_at IS NULL\n        ORDER BY created_at ASC, id ASC\n        LIMIT 2\n        "
        // Runs as a plain read outside any transaction, so its result can be stale by the time a
        // separate write runs; only a read and write done inside one transaction see a consistent
        // view.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(workScheduleId))
                _argIndex = 2
                _stmt.bindText(_argIndex, localDate)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "local_date")
                val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
                val _result: MutableList<ScheduleDayOverrideEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ScheduleDayOverrideEntity
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpWorkScheduleId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
                    _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpKindRawValue: String
                    _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpDeletedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    _tmpDeletedAt = _tmp_4?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                    _item = ScheduleDayOverrideEntity(_tmpId,_tmpWorkScheduleId,_tmpLocalDate,_tmpKindRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every row across all schedules, soft-deleted ones included, ordered by creation time
     * with id breaking ties; there are no arguments, so nothing is bound before the column lookup.
     */
    public override suspend fun getAll(): List<ScheduleDayOverrideEntity> {
        val _sql: String = "SELECT * FROM schedule_day_overrides ORDER BY created_at ASC, id ASC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfWorkScheduleId: Int = getColumnIndexOrThrow(_stmt, "work_schedule_id")
                val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "local_date")
                val _columnIndexOfKindRawValue: Int = getColumnIndexOrThrow(_stmt, "kind_raw_value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
                val _result: MutableList<ScheduleDayOverrideEntity> = mutableListOf()
                // The whole table is collected into one in-memory list, so its size grows with
                // every row ever written, deleted ones included.
                while (_stmt.step()) {
                    val _item: ScheduleDayOverrideEntity
                    val _tmpId: UUID
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfId)
                    _tmpId = RoomTypeConverters.stringToUuid(_tmp)
                    val _tmpWorkScheduleId: UUID
                    val _tmp_1: String
                    _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
                    _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
                    val _tmpLocalDate: String
                    _tmpLocalDate = _stmt.getText(_columnIndexOfLocalDate)
                    val _tmpKindRawValue: String
                    _tmpKindRawValue = _stmt.getText(_columnIndexOfKindRawValue)
                    val _tmpCreatedAt: Instant
                    val _tmp_2: Long
                    _tmp_2 = _stmt.getLong(_columnIndexOfCreatedAt)
                    _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
                    val _tmpUpdatedAt: Instant
                    val _tmp_3: Long
                    _tmp_3 = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
                    val _tmpDeletedAt: Instant?
                    val _tmp_4: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmp_4 = null
                    } else {
                        _tmp_4 = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    _tmpDeletedAt = _tmp_4?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
                    _item = ScheduleDayOverrideEntity(_tmpId,_tmpWorkScheduleId,_tmpLocalDate,_tmpKindRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // The statement is closed in finally here too, so an exception part-way through
                // the loop still releases it and discards the partial list.
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Lists converter classes that would have to be supplied to the database; it is empty
         * because this class calls RoomTypeConverters directly instead of through an instance.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
