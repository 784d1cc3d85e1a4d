/*
 * Stores and reads rows of the schedule_day_override_intervals table for the
 * ScheduleDayOverrideIntervalDao interface, on the single RoomDatabase passed in. Writes go
 * through two prepared adapters: one builds the INSERT and one builds the UPDATE, and both bind
 * the entity's seven fields in column order. Reads prepare a SELECT, bind the UUID argument as
 * text through RoomTypeConverters, find each column's index by name and step through the rows.
 * Each row is turned back into a ScheduleDayOverrideIntervalEntity, and the statement is closed in
 * a finally block. The get methods run once as suspending calls, while the observe methods wrap
 * the same read in a Flow that runs the query again whenever Room reports a change to the table.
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
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class ScheduleDayOverrideIntervalDao_Impl(
	private val db: RoomDatabase,
) : ScheduleDayOverrideIntervalDao {
	/**
	 * Because of OR ABORT, a row that breaks a table constraint makes the statement fail and throw
	 * out of insert. The existing row is neither replaced nor skipped.
	 */
	private val insertAdapter: EntityInsertAdapter<ScheduleDayOverrideIntervalEntity> = object :
			EntityInsertAdapter<ScheduleDayOverrideIntervalEntity>() {
		protected override fun createQuery(): String =
				"INSERT OR ABORT INTO `schedule_day_override_intervals` (`id`,`day_override_id`,`start_minute`,`end_minute`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?,?,?)"

		// The placeholder numbers 1 to 7 match the column list in createQuery, so reordering
		// either one without the other puts values in the wrong columns. UUIDs are stored as text,
		// Instants as epoch milliseconds, and the Int minutes are widened to Long for bindLong.
		protected override fun bind(statement: SQLiteStatement, entity: ScheduleDayOverrideIntervalEntity) {
			statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
			statement.bindText(2, RoomTypeConverters.uuidToString(entity.dayOverrideId))
			statement.bindLong(3, entity.startMinute.toLong())
			statement.bindLong(4, entity.endMinute.toLong())
			statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
			statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
			// A live interval has no deletedAt, so it becomes SQL NULL here rather than a number.
			// The deleted_at IS NULL filter in the active queries depends on exactly this.
			val _tmpDeletedAt: Long? = entity.deletedAt?.let {
				RoomTypeConverters.instantToEpochMilliseconds(it)
			}
			if (_tmpDeletedAt == null) {
				statement.bindNull(7)
			} else {
				statement.bindLong(7, _tmpDeletedAt)
			}
		}
	}

	/**
	 * The row to change is found by its id in the WHERE clause. The SET list writes the id back as
	 * well, so all seven columns are overwritten with the entity's values, including created_at.
	 */
	private val updateAdapter: EntityDeleteOrUpdateAdapter<ScheduleDayOverrideIntervalEntity> = object :
			EntityDeleteOrUpdateAdapter<ScheduleDayOverrideIntervalEntity>() {
		protected override fun createQuery(): String =
				"UPDATE OR ABORT `schedule_day_override_intervals` SET `id` = ?,`day_override_id` = ?,`start_minute` = ?,`end_minute` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

		protected override fun bind(statement: SQLiteStatement, entity: ScheduleDayOverrideIntervalEntity) {
			statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
			statement.bindText(2, RoomTypeConverters.uuidToString(entity.dayOverrideId))
			statement.bindLong(3, entity.startMinute.toLong())
			statement.bindLong(4, entity.endMinute.toLong())
			statement.bindLong(5, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
			statement.bindLong(6, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
			val _tmpDeletedAt: Long? = entity.deletedAt?.let {
				RoomTypeConverters.instantToEpochMilliseconds(it)
			}
			if (_tmpDeletedAt == null) {
				statement.bindNull(7)
			} else {
				statement.bindLong(7, _tmpDeletedAt)
			}
			// Placeholder 8 belongs to the WHERE clause. It is bound to the same entity.id as
			// placeholder 1, so the matched row keeps its key.
			statement.bindText(8, RoomTypeConverters.uuidToString(entity.id))
		}
	}

	/**
	 * Runs as a write (isReadOnly false) inside a transaction (inTransaction true). Any constraint
	 * failure from the adapter propagates to the caller as an exception.
	 */
	public override suspend fun insert(entity: ScheduleDayOverrideIntervalEntity): Unit = performSuspending(db, false,
			true) { _connection ->
		insertAdapter.insert(_connection, entity)
	}

	/**
	 * Returns the number of rows whose id matched and were rewritten. A result of 0 means no row
	 * with entity.id existed and nothing changed.
	 */
	public override suspend fun update(entity: ScheduleDayOverrideIntervalEntity): Int = performSuspending(db, false,
			true) { _connection ->
		val _result: Int = updateAdapter.handle(_connection, entity)
		_result
	}

	/**
	 * A one-shot read on a read-only connection, outside a transaction. LIMIT 1 stops at the first
	 * match, and the method returns null when no row has this id, including a soft-deleted row's
	 * id only if it is absent altogether.
	 */
	public override suspend fun getById(id: UUID): ScheduleDayOverrideIntervalEntity? {
		val _sql: String = "SELECT * FROM schedule_day_override_intervals WHERE id = ? LIMIT 1"
		return performSuspending(db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.bindText(1, RoomTypeConverters.uuidToString(id))
				// Indices are looked up by column name because SELECT * gives no fixed column
				// order. getColumnIndexOrThrow throws if the table lacks one of these columns.
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfDayOverrideId: Int = getColumnIndexOrThrow(_stmt, "day_override_id")
				val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
				val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
				val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
				val _result: ScheduleDayOverrideIntervalEntity?
				if (_stmt.step()) {
					val _tmpId: UUID
					_tmpId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfId))
					val _tmpDayOverrideId: UUID
					_tmpDayOverrideId =
							RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfDayOverrideId))
					val _tmpStartMinute: Int
					// start_minute and end_minute are read as Long and narrowed back to Int,
					// mirroring the widening done in the adapters' bind.
					_tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
					val _tmpEndMinute: Int
					_tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
					val _tmpCreatedAt: Instant
					_tmpCreatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfCreatedAt))
					val _tmpUpdatedAt: Instant
					_tmpUpdatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))
					val _tmpDeletedAt: Instant?
					val _tmp: Long?
					if (_stmt.isNull(_columnIndexOfDeletedAt)) {
						_tmp = null
					} else {
						_tmp = _stmt.getLong(_columnIndexOfDeletedAt)
					}
					_tmpDeletedAt = _tmp?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
					_result = ScheduleDayOverrideIntervalEntity(
						id = _tmpId,
						dayOverrideId = _tmpDayOverrideId,
						startMinute = _tmpStartMinute,
						endMinute = _tmpEndMinute,
						createdAt = _tmpCreatedAt,
						updatedAt = _tmpUpdatedAt,
						deletedAt = _tmpDeletedAt,
					)
				} else {
					// No row was stepped, so the caller gets null rather than an exception.
					_result = null
				}
				_result
			} finally {
				// Closing in finally releases the prepared statement even when a converter or
				// getColumnIndexOrThrow throws partway through the row.
				_stmt.close()
			}
		}
	}

	/**
	 * createFlow watches the whole schedule_day_override_intervals table, not just this row. Any
	 * insert or update to the table reruns the query, and the flow emits the current row, or null
	 * while the id is missing.
	 */
	public override fun observeById(id: UUID): Flow<ScheduleDayOverrideIntervalEntity?> {
		val _sql: String = "SELECT * FROM schedule_day_override_intervals WHERE id = ? LIMIT 1"
		return createFlow(db, false, arrayOf("schedule_day_override_intervals")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.bindText(1, RoomTypeConverters.uuidToString(id))
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfDayOverrideId: Int = getColumnIndexOrThrow(_stmt, "day_override_id")
				val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
				val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
				val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
				val _result: ScheduleDayOverrideIntervalEntity?
				if (_stmt.step()) {
					val _tmpId: UUID
					_tmpId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfId))
					val _tmpDayOverrideId: UUID
					_tmpDayOverrideId =
							RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfDayOverrideId))
					val _tmpStartMinute: Int
					_tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
					val _tmpEndMinute: Int
					_tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
					val _tmpCreatedAt: Instant
					_tmpCreatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfCreatedAt))
					val _tmpUpdatedAt: Instant
					_tmpUpdatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))
					val _tmpDeletedAt: Instant?
					val _tmp: Long?
					if (_stmt.isNull(_columnIndexOfDeletedAt)) {
						_tmp = null
					} else {
						_tmp = _stmt.getLong(_columnIndexOfDeletedAt)
					}
					_tmpDeletedAt = _tmp?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
					_result = ScheduleDayOverrideIntervalEntity(
						id = _tmpId,
						dayOverrideId = _tmpDayOverrideId,
						startMinute = _tmpStartMinute,
						endMinute = _tmpEndMinute,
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

	public override fun observeActiveForOverride(dayOverrideId: UUID):
			Flow<List<ScheduleDayOverrideIntervalEntity>> {
		// Ties on start_minute are broken by end_minute, then created_at, then id, so the order is
		// fully determined. For example, intervals 60–120 and 60–90 come out as 60–90 first, and
		// two identical spans fall back to creation time.
		val _sql: String = """
        SELECT * FROM schedule_day_override_intervals
        WHERE day_override_id = ?
          AND deleted_at IS NULL
        ORDER BY start_minute ASC, end_minute ASC, created_at ASC, id ASC
        """
		// Emits a fresh list after every change to the table. That includes changes to other
		// overrides' intervals, which produce an equal list again. An override with no live
		// intervals yields an empty list, not null.
		return createFlow(db, false, arrayOf("schedule_day_override_intervals")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.bindText(1, RoomTypeConverters.uuidToString(dayOverrideId))
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfDayOverrideId: Int = getColumnIndexOrThrow(_stmt, "day_override_id")
				val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
				val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
				val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
				// Rows are appended in the SQL ORDER BY order, so the list order is the query's
				// order.
				val _result: MutableList<ScheduleDayOverrideIntervalEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: ScheduleDayOverrideIntervalEntity
					val _tmpId: UUID
					_tmpId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfId))
					val _tmpDayOverrideId: UUID
					_tmpDayOverrideId =
							RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfDayOverrideId))
					val _tmpStartMinute: Int
					_tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
					val _tmpEndMinute: Int
					_tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
					val _tmpCreatedAt: Instant
					_tmpCreatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfCreatedAt))
					val _tmpUpdatedAt: Instant
					_tmpUpdatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))
					val _tmpDeletedAt: Instant?
					val _tmp: Long?
					if (_stmt.isNull(_columnIndexOfDeletedAt)) {
						_tmp = null
					} else {
						_tmp = _stmt.getLong(_columnIndexOfDeletedAt)
					}
					_tmpDeletedAt = _tmp?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
					_item = ScheduleDayOverrideIntervalEntity(
						id = _tmpId,
						dayOverrideId = _tmpDayOverrideId,
						startMinute = _tmpStartMinute,
						endMinute = _tmpEndMinute,
						createdAt = _tmpCreatedAt,
						updatedAt = _tmpUpdatedAt,
						deletedAt = _tmpDeletedAt,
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
	 * A one-shot suspending form of observeActiveForOverride, with the same filter and ordering,
	 * run on a read-only connection. It returns an empty list when nothing matches.
	 */
	public override suspend fun getActiveForOverride(dayOverrideId: UUID):
			List<ScheduleDayOverrideIntervalEntity> {
		val _sql: String = """
        SELECT * FROM schedule_day_override_intervals
        WHERE day_override_id = ?
          AND deleted_at IS NULL
        ORDER BY start_minute ASC, end_minute ASC, created_at ASC, id ASC
        """
		return performSuspending(db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				_stmt.bindText(1, RoomTypeConverters.uuidToString(dayOverrideId))
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfDayOverrideId: Int = getColumnIndexOrThrow(_stmt, "day_override_id")
				val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
				val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
				val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
				val _result: MutableList<ScheduleDayOverrideIntervalEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: ScheduleDayOverrideIntervalEntity
					val _tmpId: UUID
					_tmpId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfId))
					val _tmpDayOverrideId: UUID
					_tmpDayOverrideId =
							RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfDayOverrideId))
					val _tmpStartMinute: Int
					_tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
					val _tmpEndMinute: Int
					_tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
					val _tmpCreatedAt: Instant
					_tmpCreatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfCreatedAt))
					val _tmpUpdatedAt: Instant
					_tmpUpdatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))
					val _tmpDeletedAt: Instant?
					val _tmp: Long?
					if (_stmt.isNull(_columnIndexOfDeletedAt)) {
						_tmp = null
					} else {
						_tmp = _stmt.getLong(_columnIndexOfDeletedAt)
					}
					_tmpDeletedAt = _tmp?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
					_item = ScheduleDayOverrideIntervalEntity(
						id = _tmpId,
						dayOverrideId = _tmpDayOverrideId,
						startMinute = _tmpStartMinute,
						endMinute = _tmpEndMinute,
						createdAt = _tmpCreatedAt,
						updatedAt = _tmpUpdatedAt,
						deletedAt = _tmpDeletedAt,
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
	 * Has no deleted_at filter, so soft-deleted intervals are included. Rows are ordered by
	 * creation time with id as the tie-breaker, across all day overrides.
	 */
	public override suspend fun getAll(): List<ScheduleDayOverrideIntervalEntity> {
		val _sql: String = "SELECT * FROM schedule_day_override_intervals ORDER BY created_at ASC, id ASC"
		return performSuspending(db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfDayOverrideId: Int = getColumnIndexOrThrow(_stmt, "day_override_id")
				val _columnIndexOfStartMinute: Int = getColumnIndexOrThrow(_stmt, "start_minute")
				val _columnIndexOfEndMinute: Int = getColumnIndexOrThrow(_stmt, "end_minute")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
				val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
				val _result: MutableList<ScheduleDayOverrideIntervalEntity> = mutableListOf()
				while (_stmt.step()) {
					val _item: ScheduleDayOverrideIntervalEntity
					val _tmpId: UUID
					_tmpId = RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfId))
					val _tmpDayOverrideId: UUID
					_tmpDayOverrideId =
							RoomTypeConverters.stringToUuid(_stmt.getText(_columnIndexOfDayOverrideId))
					val _tmpStartMinute: Int
					_tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
					val _tmpEndMinute: Int
					_tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
					val _tmpCreatedAt: Instant
					_tmpCreatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfCreatedAt))
					val _tmpUpdatedAt: Instant
					_tmpUpdatedAt =
							RoomTypeConverters.epochMillisecondsToInstant(_stmt.getLong(_columnIndexOfUpdatedAt))
					val _tmpDeletedAt: Instant?
					val _tmp: Long?
					if (_stmt.isNull(_columnIndexOfDeletedAt)) {
						_tmp = null
					} else {
						_tmp = _stmt.getLong(_columnIndexOfDeletedAt)
					}
					_tmpDeletedAt = _tmp?.let { RoomTypeConverters.epochMillisecondsToInstant(it) }
					_item = ScheduleDayOverrideIntervalEntity(
						id = _tmpId,
						dayOverrideId = _tmpDayOverrideId,
						startMinute = _tmpStartMinute,
						endMinute = _tmpEndMinute,
						createdAt = _tmpCreatedAt,
						updatedAt = _tmpUpdatedAt,
						deletedAt = _tmpDeletedAt,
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
	 * getRequiredConverters returns an empty list because every conversion in this class is called
	 * directly on RoomTypeConverters. Nothing is provided to the database as a converter instance.
	 */
	public companion object {
		public fun getRequiredConverters(): List<KClass<*>> = emptyList()
	}
}
