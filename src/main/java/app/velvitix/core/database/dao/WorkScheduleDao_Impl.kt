/*
 * Reads and writes rows of the work_schedules table and, for the graph queries, rows of four child
 * tables linked to it. Each write binds an entity's fields to a statement built once by an adapter
 * in init. Each read prepares its SQL on a connection Room lends, binds arguments from index 1,
 * turns columns back into entities through RoomTypeConverters and closes the statement in a
 * finally block. Flow methods re-run their query when Room reports a change to a listed table.
 * Graph reads step the schedule rows twice around a reset: ids first, then the fetch helpers fill
 * per-id child lists, then each schedule is paired with its lists.
 */
package app.velvitix.core.database.dao

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import app.velvitix.core.database.RoomTypeConverters
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleVersionEntity
import app.velvitix.core.database.relation.ScheduleDayOverrideRelation
import app.velvitix.core.database.relation.WorkScheduleGraphRelation
import app.velvitix.core.database.relation.WorkScheduleVersionRelation

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements WorkScheduleDao over one RoomDatabase. Beyond the database and two write adapters, no
 * state lives between calls: each query method prepares, steps and closes its own statement inside
 * the block it hands to performSuspending or createFlow.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class WorkScheduleDao_Impl(
  __db: RoomDatabase,
) : WorkScheduleDao() {
  /**
   * The database every method passes to performSuspending or createFlow. Those calls choose the
   * connection and open a transaction when asked, so no method here manages connections itself.
   */
  private val __db: RoomDatabase

  /**
   * Writes one WorkScheduleEntity as a new row. Only insertUnchecked uses it.
   */
  private val __insertAdapterOfWorkScheduleEntity: EntityInsertAdapter<WorkScheduleEntity>

  /**
   * Rewrites the row whose id matches the entity. Only update uses it, and its handle call reports
   * how many rows changed.
   */
  private val __updateAdapterOfWorkScheduleEntity: EntityDeleteOrUpdateAdapter<WorkScheduleEntity>
  init {
    this.__db = __db
    // Parameter positions in bind must follow the column order in createQuery. Adding or moving a
    // column means changing both together, or values land in the wrong columns.
    this.__insertAdapterOfWorkScheduleEntity = object : EntityInsertAdapter<WorkScheduleEntity>() {
      // OR ABORT makes a constraint clash, such as a duplicate key or a NULL in a NOT NULL column,
      // fail this statement and undo its changes. The error then reaches the caller of
      // insertUnchecked.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `work_schedules` (`id`,`time_zone_identifier`,`created_at`,`updated_at`,`deleted_at`) VALUES (?,?,?,?,?)"

      // Parameters are numbered from 1 in the column-list order: id, time_zone_identifier,
      // created_at, updated_at, deleted_at.
      protected override fun bind(statement: SQLiteStatement, entity: WorkScheduleEntity) {
        // Ids are stored as text through the shared converter. The lookups in observeById and
        // getById bind their argument through the same converter, so both sides produce the same
        // text for one UUID.
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, entity.timeZoneIdentifier)
        // Instants are stored as the Long that instantToEpochMilliseconds returns. Every read path
        // here turns that Long back with epochMillisecondsToInstant.
        statement.bindLong(3, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(4, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        // A null deletedAt has to become SQL NULL rather than a number, because every active-row
        // query in this class filters on deleted_at IS NULL.
        val _tmpDeletedAt: Instant? = entity.deletedAt
        val _tmp: Long?
        _tmp = if (_tmpDeletedAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt)
        // Only the null case binds NULL. Any other instant, including the epoch itself, is bound
        // as its Long and so counts as deleted in the candidate queries.
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
      }
    }
    // Uses the same five SET columns as the insert, plus a sixth parameter for the WHERE clause.
    this.__updateAdapterOfWorkScheduleEntity = object :
        EntityDeleteOrUpdateAdapter<WorkScheduleEntity>() {
      // OR ABORT means a constraint failure during the update undoes this statement and surfaces
      // to update's caller. A missing row is not an error: nothing changes and the count is 0.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `work_schedules` SET `id` = ?,`time_zone_identifier` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ? WHERE `id` = ?"

      // id is bound to both parameter 1 and parameter 6, so the row is found by its id and written
      // back with that same id. This update never moves a row to a new id.
      protected override fun bind(statement: SQLiteStatement, entity: WorkScheduleEntity) {
        statement.bindText(1, RoomTypeConverters.uuidToString(entity.id))
        statement.bindText(2, entity.timeZoneIdentifier)
        statement.bindLong(3, RoomTypeConverters.instantToEpochMilliseconds(entity.createdAt))
        statement.bindLong(4, RoomTypeConverters.instantToEpochMilliseconds(entity.updatedAt))
        val _tmpDeletedAt: Instant? = entity.deletedAt
        val _tmp: Long?
        _tmp = if (_tmpDeletedAt == null) null else RoomTypeConverters.instantToEpochMilliseconds(_tmpDeletedAt)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
        // Fills WHERE `id` = ?. When no row has this id, handle reports 0 and no other row is
        // touched.
        statement.bindText(6, RoomTypeConverters.uuidToString(entity.id))
      }
    }
  }

  /**
   * The flags request a writable connection (false means not read-only) inside a transaction
   * (true). A failing insert therefore leaves nothing half-written, and the abort error propagates
   * out of this suspend call.
   */
  protected override suspend fun insertUnchecked(entity: WorkScheduleEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfWorkScheduleEntity.insert(_connection, entity)
    }
  }

  /**
   * Returns the count from handle. It is 1 when a row with the entity's id existed and was
   * rewritten, and 0 when none matched.
   */
  public override suspend fun update(entity: WorkScheduleEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorkScheduleEntity.handle(_connection, entity)
  }

  /**
   * Runs the base-class implementation inside one transaction. Every query and write it issues
   * through this DAO then shares one connection and commits or rolls back as a unit, and no other
   * writer can change the tables between its steps. If the base method throws, the whole
   * transaction is undone.
   */
  public override suspend fun insertIfNoActiveSchedule(entity: WorkScheduleEntity): Boolean = performInTransactionSuspending(__db) {
    super@WorkScheduleDao_Impl.insertIfNoActiveSchedule(entity)
  }

  /**
   * Emits the row with this id, deleted or not, or null when there is none. The query runs again
   * each time Room reports a change to work_schedules, not only changes to this row.
   */
  public override fun observeById(id: UUID): Flow<WorkScheduleEntity?> {
    val _sql: String = "SELECT * FROM work_schedules WHERE id = ? LIMIT 1"
    // false means no transaction is opened, since only one SELECT runs. The array names the only
    // table whose changes trigger a re-run.
    return createFlow(__db, false, arrayOf("work_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
        // SELECT * leaves column order to the table definition, so positions are looked up by
        // name. getColumnIndexOrThrow stops with an error if a column is missing, instead of
        // reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        // With LIMIT 1, the query returns at most one row. When step finds none, the result is
        // null rather than an exception, so an unknown id simply emits null.
        val _result: WorkScheduleEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          // isNull must be checked before getLong. In SQLite, reading a NULL as an integer gives
          // 0, which would turn a live row into one deleted at epoch millisecond 0.
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          _result = WorkScheduleEntity(
            id = _tmpId,
            timeZoneIdentifier = _tmpTimeZoneIdentifier,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
          )
        } else {
          _result = null
        }
        // The finally below closes the statement on the found path, the not-found path and when a
        // converter throws. A new statement is prepared on every re-run.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most two rows with deleted_at NULL, oldest created_at first. id breaks ties, so two
   * rows with the same timestamp still come out in a fixed order.
   */
  public override fun observeActiveCandidates(): Flow<List<WorkScheduleEntity>> {
    // Two rows are enough for a caller to tell zero, one and more than one active schedule apart
    // without reading the rest. Example: stored created_at values 300, 100 and 200 yield the rows
    // with 100 and then 200.
    val _sql: String = """
        |
        |        SELECT * FROM work_schedules
        |        WHERE deleted_at IS NULL
        |        ORDER BY created_at ASC, id ASC
        |        LIMIT 2
        |        
        """.trimMargin()
    // Only work_schedules is watched, because only that table is read.
    return createFlow(__db, false, arrayOf("work_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<WorkScheduleEntity> = mutableListOf()
        // Each step moves to the next row, up to the two allowed by LIMIT. An empty table gives an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: WorkScheduleEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          // The arguments here are positional, so their order must follow WorkScheduleEntity's
          // constructor parameters.
          _item = WorkScheduleEntity(_tmpId,_tmpTimeZoneIdentifier,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the same two rows as observeActiveCandidates. Each comes with its versions and their
   * intervals and its day overrides and their intervals. The child queries filter only on the
   * parent id, so child rows are loaded whatever their own deleted_at holds.
   */
  public override fun observeActiveGraphCandidates(): Flow<List<WorkScheduleGraphRelation>> {
    val _sql: String = """
        |
        |        SELECT * FROM work_schedules
        |        WHERE deleted_at IS NULL
        |        ORDER BY created_at ASC, id ASC
        |        LIMIT 2
        |        
        """.trimMargin()
    // Lists every table this method or its helpers read, so a change to any child table re-runs
    // the whole graph query, not just the schedule SELECT.
    val _tablesUsed: Array<String> = arrayOf("work_schedule_intervals","work_schedule_versions","schedule_day_override_intervals","schedule_day_overrides","work_schedules")
    // true runs the schedule read and every helper query in one transaction. The children then
    // come from the same database state as the schedules they are attached to.
    return createFlow(__db, true, _tablesUsed) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        // Holds one list per schedule id for each relation. The helpers append into these lists,
        // and the second pass hands the same lists to the relation objects.
        val _collectionworkScheduleVersions: ArrayMap<String, MutableList<WorkScheduleVersionRelation>> = ArrayMap()
        val _collectionscheduleDayOverrides: ArrayMap<String, MutableList<ScheduleDayOverrideRelation>> = ArrayMap()
        // The first pass only gathers ids. A schedule with no children still gets an empty list
        // here, so the getValue calls in the second pass always find its key.
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionworkScheduleVersions.containsKey(_tmpKey)) {
            _collectionworkScheduleVersions.put(_tmpKey, mutableListOf())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionscheduleDayOverrides.containsKey(_tmpKey_1)) {
            _collectionscheduleDayOverrides.put(_tmpKey_1, mutableListOf())
          }
        }
        // reset rewinds the statement so the second loop sees the same rows again. Without it,
        // step would keep returning false and the result would be an empty list.
        _stmt.reset()
        // Both helpers must finish before the second pass, because that pass reads lists that are
        // only filled here.
        __fetchRelationshipworkScheduleVersionsAsappVelvitixCoreDatabaseRelationWorkScheduleVersionRelation(_connection,
            _collectionworkScheduleVersions)
        __fetchRelationshipscheduleDayOverridesAsappVelvitixCoreDatabaseRelationScheduleDayOverrideRelation(_connection,
            _collectionscheduleDayOverrides)
        val _result: MutableList<WorkScheduleGraphRelation> = mutableListOf()
        // The second pass rebuilds each schedule from its row and attaches the lists gathered for
        // its id.
        while (_stmt.step()) {
          val _item: WorkScheduleGraphRelation
          val _tmpSchedule: WorkScheduleEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          _tmpSchedule = WorkScheduleEntity(_tmpId,_tmpTimeZoneIdentifier,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          val _tmpWorkScheduleVersionsCollection: MutableList<WorkScheduleVersionRelation>
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // getValue throws for an absent key. The first pass registered every id that this rerun
          // of the same query returns within the transaction, so the key is present.
          _tmpWorkScheduleVersionsCollection = _collectionworkScheduleVersions.getValue(_tmpKey)
          val _tmpScheduleDayOverridesCollection: MutableList<ScheduleDayOverrideRelation>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpScheduleDayOverridesCollection = _collectionscheduleDayOverrides.getValue(_tmpKey_1)
          // Example: for rows A and B, where A has versions v1 and v2 and B has none, the result
          // is A with [v1, v2] and B with an empty version list, each with its own override list.
          _item = WorkScheduleGraphRelation(_tmpSchedule, _tmpWorkScheduleVersionsCollection,
              _tmpScheduleDayOverridesCollection)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read by id. It does not filter on deleted_at and returns null when no row matches.
   */
  public override suspend fun getById(id: UUID): WorkScheduleEntity? {
    val _sql: String = "SELECT * FROM work_schedules WHERE id = ? LIMIT 1"
    // The flags ask for a read-only connection (true) and no transaction (false), since a single
    // statement runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, RoomTypeConverters.uuidToString(id))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: WorkScheduleEntity?
        if (_stmt.step()) {
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          _result = WorkScheduleEntity(
            id = _tmpId,
            timeZoneIdentifier = _tmpTimeZoneIdentifier,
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
  }

  /**
   * Suspending counterpart of observeActiveCandidates, with the same SQL, ordering and two-row
   * limit. It returns one snapshot instead of a stream.
   */
  public override suspend fun getActiveCandidates(): List<WorkScheduleEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM work_schedules
        |        WHERE deleted_at IS NULL
        |        ORDER BY created_at ASC, id ASC
        |        LIMIT 2
        |        
        """.trimMargin()
    // Read-only, with no transaction, because only one statement runs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<WorkScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkScheduleEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          _item = WorkScheduleEntity(_tmpId,_tmpTimeZoneIdentifier,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of observeActiveGraphCandidates. It uses the same two-pass assembly and
   * the same child loading.
   */
  public override suspend fun getActiveGraphCandidates(): List<WorkScheduleGraphRelation> {
    val _sql: String = """
        |
        |        SELECT * FROM work_schedules
        |        WHERE deleted_at IS NULL
        |        ORDER BY created_at ASC, id ASC
        |        LIMIT 2
        |        
        """.trimMargin()
    // Read-only but inside a transaction (last argument true). The schedule query and the helper
    // queries that follow must all see one database state.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _collectionworkScheduleVersions: ArrayMap<String, MutableList<WorkScheduleVersionRelation>> = ArrayMap()
        val _collectionscheduleDayOverrides: ArrayMap<String, MutableList<ScheduleDayOverrideRelation>> = ArrayMap()
        // Every id is registered before any helper runs. An id the helpers find no rows for keeps
        // an empty list.
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          if (!_collectionworkScheduleVersions.containsKey(_tmpKey)) {
            _collectionworkScheduleVersions.put(_tmpKey, mutableListOf())
          }
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          if (!_collectionscheduleDayOverrides.containsKey(_tmpKey_1)) {
            _collectionscheduleDayOverrides.put(_tmpKey_1, mutableListOf())
          }
        }
        // The rewind is needed before the second pass, for the same reason as in
        // observeActiveGraphCandidates.
        _stmt.reset()
        __fetchRelationshipworkScheduleVersionsAsappVelvitixCoreDatabaseRelationWorkScheduleVersionRelation(_connection,
            _collectionworkScheduleVersions)
        __fetchRelationshipscheduleDayOverridesAsappVelvitixCoreDatabaseRelationScheduleDayOverrideRelation(_connection,
            _collectionscheduleDayOverrides)
        val _result: MutableList<WorkScheduleGraphRelation> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkScheduleGraphRelation
          val _tmpSchedule: WorkScheduleEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          _tmpSchedule = WorkScheduleEntity(_tmpId,_tmpTimeZoneIdentifier,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          val _tmpWorkScheduleVersionsCollection: MutableList<WorkScheduleVersionRelation>
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // This list was filled by the version helper on this same connection between the two
          // passes.
          _tmpWorkScheduleVersionsCollection = _collectionworkScheduleVersions.getValue(_tmpKey)
          val _tmpScheduleDayOverridesCollection: MutableList<ScheduleDayOverrideRelation>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpScheduleDayOverridesCollection = _collectionscheduleDayOverrides.getValue(_tmpKey_1)
          _item = WorkScheduleGraphRelation(_tmpSchedule, _tmpWorkScheduleVersionsCollection,
              _tmpScheduleDayOverridesCollection)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row, including those with a non-null deleted_at. The order matches the candidate
   * queries, but there is no limit.
   */
  public override suspend fun getAll(): List<WorkScheduleEntity> {
    // There is no WHERE or LIMIT, so the whole table is read into memory in one list.
    val _sql: String = "SELECT * FROM work_schedules ORDER BY created_at ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimeZoneIdentifier: Int = getColumnIndexOrThrow(_stmt,
            "time_zone_identifier")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deleted_at")
        val _result: MutableList<WorkScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorkScheduleEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpTimeZoneIdentifier: String
          _tmpTimeZoneIdentifier = _stmt.getText(_columnIndexOfTimeZoneIdentifier)
          val _tmpCreatedAt: Instant
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          _tmpCreatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_1)
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long
          _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          _tmpUpdatedAt = RoomTypeConverters.epochMillisecondsToInstant(_tmp_2)
          val _tmpDeletedAt: Instant?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          _tmpDeletedAt = if (_tmp_3 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_3)
          _item = WorkScheduleEntity(_tmpId,_tmpTimeZoneIdentifier,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appends to _map, keyed by version id text, the interval rows whose schedule_version_id is one
   * of those keys. Only the version helper calls it, between its two passes.
   */
  private fun
      __fetchRelationshipworkScheduleIntervalsAsappVelvitixCoreDatabaseEntityWorkScheduleIntervalEntity(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<WorkScheduleIntervalEntity>>) {
    // Keys are id text as read from the parent rows and are bound back as text. Matching therefore
    // depends on both tables holding the same text for one id.
    val _keySet: Set<String> = _map.keys
    // An empty map means there are no parents, so no statement is prepared and the method returns
    // at once.
    if (_keySet.isEmpty()) {
      return
    }
    // More than 999 keys would need more than 999 bound parameters in one IN list.
    // recursiveFetchArrayMap instead calls this method again on smaller maps, each within that
    // count, and this call returns once those finish.
    if (_map.size > 999) {
      // Each recursive call prepares, steps and closes its own statement on the same connection.
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipworkScheduleIntervalsAsappVelvitixCoreDatabaseEntityWorkScheduleIntervalEntity(_connection,
            _tmpMap)
      }
      return
    }
    // The explicit column list fixes each column's position. That is why the indices below can be
    // constants.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`schedule_version_id`,`weekday_raw_value`,`start_minute`,`end_minute`,`created_at`,`updated_at`,`deleted_at` FROM `work_schedule_intervals` WHERE `schedule_version_id` IN (")
    val _inputSize: Int = _keySet.size
    // Example: 3 keys give "IN (?,?,?)", and the loop below binds them to parameters 1, 2 and 3 in
    // the key set's iteration order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // The loop binds exactly one value per placeholder. The key set's size both sets the
    // placeholder count and stops the loop.
    for (_item: String in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // The join column is looked up by name. If it is not found, the method returns -1 and adds
      // no rows, and the finally block still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "schedule_version_id")
      if (_itemKeyIndex == -1) {
        return
      }
      // Positions 0 to 7 follow the SELECT list above. Reordering that list means renumbering
      // these.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfScheduleVersionId: Int = 1
      val _columnIndexOfWeekdayRawValue: Int = 2
      val _columnIndexOfStartMinute: Int = 3
      val _columnIndexOfEndMinute: Int = 4
      val _columnIndexOfCreatedAt: Int = 5
      val _columnIndexOfUpdatedAt: Int = 6
      val _columnIndexOfDeletedAt: Int = 7
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // A row whose key has no list in _map is skipped rather than added.
        val _tmpRelation: MutableList<WorkScheduleIntervalEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: WorkScheduleIntervalEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpScheduleVersionId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfScheduleVersionId)
          _tmpScheduleVersionId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpWeekdayRawValue: String
          _tmpWeekdayRawValue = _stmt.getText(_columnIndexOfWeekdayRawValue)
          val _tmpStartMinute: Int
          // toInt keeps only the low 32 bits of the stored Long. A value such as 540 passes
          // through unchanged, but one outside the Int range would come back altered.
          _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
          val _tmpEndMinute: Int
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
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
          _tmpDeletedAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          _item_1 = WorkScheduleIntervalEntity(_tmpId,_tmpScheduleVersionId,_tmpWeekdayRawValue,
              _tmpStartMinute,_tmpEndMinute,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Appends version relations to _map, keyed by schedule id text, each with its own intervals. The
   * empty-map and 999-key rules match the interval helper. The version statement is stepped twice
   * around the nested interval fetch.
   */
  private fun
      __fetchRelationshipworkScheduleVersionsAsappVelvitixCoreDatabaseRelationWorkScheduleVersionRelation(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<WorkScheduleVersionRelation>>) {
    val _keySet: Set<String> = _map.keys
    if (_keySet.isEmpty()) {
      return
    }
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipworkScheduleVersionsAsappVelvitixCoreDatabaseRelationWorkScheduleVersionRelation(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Rows are matched on work_schedule_id, so each version lands in the list of the schedule it
    // points to.
    _stringBuilder.append("SELECT `id`,`work_schedule_id`,`effective_from_local_date`,`created_at`,`updated_at`,`deleted_at` FROM `work_schedule_versions` WHERE `work_schedule_id` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // If work_schedule_id cannot be found by name, no versions are added and the statement is
      // still closed.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "work_schedule_id")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfWorkScheduleId: Int = 1
      val _columnIndexOfEffectiveFromLocalDate: Int = 2
      val _columnIndexOfCreatedAt: Int = 3
      val _columnIndexOfUpdatedAt: Int = 4
      val _columnIndexOfDeletedAt: Int = 5
      // Intervals are keyed by version id, from column 0, not by schedule id. That is the key the
      // interval helper matches on.
      val _collectionintervals: ArrayMap<String, MutableList<WorkScheduleIntervalEntity>> = ArrayMap()
      // The first pass gathers version ids only. A version with no intervals keeps an empty list.
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfId)
        if (!_collectionintervals.containsKey(_tmpKey)) {
          _collectionintervals.put(_tmpKey, mutableListOf())
        }
      }
      // The rewind lets the second loop read the same version rows again after the interval fetch.
      _stmt.reset()
      // This call must come after the first pass and before the second. The second pass reads the
      // lists it fills.
      __fetchRelationshipworkScheduleIntervalsAsappVelvitixCoreDatabaseEntityWorkScheduleIntervalEntity(_connection,
          _collectionintervals)
      // The second pass groups each version under its schedule's list using the join column, not
      // the version id.
      while (_stmt.step()) {
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_itemKeyIndex)
        // Versions whose schedule id has no list in _map are left out.
        val _tmpRelation: MutableList<WorkScheduleVersionRelation>? = _map[_tmpKey_1]
        if (_tmpRelation != null) {
          val _item_1: WorkScheduleVersionRelation
          val _tmpVersion: WorkScheduleVersionEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpWorkScheduleId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfWorkScheduleId)
          _tmpWorkScheduleId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpEffectiveFromLocalDate: String
          _tmpEffectiveFromLocalDate = _stmt.getText(_columnIndexOfEffectiveFromLocalDate)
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
          _tmpDeletedAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          _tmpVersion = WorkScheduleVersionEntity(_tmpId,_tmpWorkScheduleId,
              _tmpEffectiveFromLocalDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          val _tmpIntervalsCollection: MutableList<WorkScheduleIntervalEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          // getValue finds the key because the first pass registered every version id this
          // statement returns.
          _tmpIntervalsCollection = _collectionintervals.getValue(_tmpKey_2)
          _item_1 = WorkScheduleVersionRelation(_tmpVersion, _tmpIntervalsCollection)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Appends override interval rows to _map, keyed by day-override id text. The empty-map and
   * 999-key rules match the other helpers. This is the deepest level, so it fetches nothing
   * further.
   */
  private fun
      __fetchRelationshipscheduleDayOverrideIntervalsAsappVelvitixCoreDatabaseEntityScheduleDayOverrideIntervalEntity(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<ScheduleDayOverrideIntervalEntity>>) {
    val _keySet: Set<String> = _map.keys
    if (_keySet.isEmpty()) {
      return
    }
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipscheduleDayOverrideIntervalsAsappVelvitixCoreDatabaseEntityScheduleDayOverrideIntervalEntity(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Positions 0 to 6 below follow this explicit column list.
    _stringBuilder.append("SELECT `id`,`day_override_id`,`start_minute`,`end_minute`,`created_at`,`updated_at`,`deleted_at` FROM `schedule_day_override_intervals` WHERE `day_override_id` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // If day_override_id is missing, the method returns without adding rows, and the statement
      // is closed by finally.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "day_override_id")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfDayOverrideId: Int = 1
      val _columnIndexOfStartMinute: Int = 2
      val _columnIndexOfEndMinute: Int = 3
      val _columnIndexOfCreatedAt: Int = 4
      val _columnIndexOfUpdatedAt: Int = 5
      val _columnIndexOfDeletedAt: Int = 6
      // A single pass is enough here because there is no nested relation to collect keys for.
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<ScheduleDayOverrideIntervalEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: ScheduleDayOverrideIntervalEntity
          val _tmpId: UUID
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfId)
          _tmpId = RoomTypeConverters.stringToUuid(_tmp)
          val _tmpDayOverrideId: UUID
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDayOverrideId)
          _tmpDayOverrideId = RoomTypeConverters.stringToUuid(_tmp_1)
          val _tmpStartMinute: Int
          // As with the schedule intervals, the stored Long is cut to its low 32 bits.
          _tmpStartMinute = _stmt.getLong(_columnIndexOfStartMinute).toInt()
          val _tmpEndMinute: Int
          _tmpEndMinute = _stmt.getLong(_columnIndexOfEndMinute).toInt()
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
          _tmpDeletedAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          _item_1 = ScheduleDayOverrideIntervalEntity(_tmpId,_tmpDayOverrideId,_tmpStartMinute,
              _tmpEndMinute,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Appends day-override relations to _map, keyed by schedule id text, each with its intervals
   * fetched through the override-interval helper. The empty-map and 999-key rules match the other
   * helpers.
   */
  private fun
      __fetchRelationshipscheduleDayOverridesAsappVelvitixCoreDatabaseRelationScheduleDayOverrideRelation(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<ScheduleDayOverrideRelation>>) {
    val _keySet: Set<String> = _map.keys
    if (_keySet.isEmpty()) {
      return
    }
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipscheduleDayOverridesAsappVelvitixCoreDatabaseRelationScheduleDayOverrideRelation(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Rows are matched on work_schedule_id, so each override joins the list of its schedule.
    _stringBuilder.append("SELECT `id`,`work_schedule_id`,`local_date`,`kind_raw_value`,`created_at`,`updated_at`,`deleted_at` FROM `schedule_day_overrides` WHERE `work_schedule_id` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "work_schedule_id")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfWorkScheduleId: Int = 1
      val _columnIndexOfLocalDate: Int = 2
      val _columnIndexOfKindRawValue: Int = 3
      val _columnIndexOfCreatedAt: Int = 4
      val _columnIndexOfUpdatedAt: Int = 5
      val _columnIndexOfDeletedAt: Int = 6
      // Override intervals are keyed by override id, from column 0, because the interval helper
      // matches on day_override_id.
      val _collectionintervals: ArrayMap<String, MutableList<ScheduleDayOverrideIntervalEntity>> = ArrayMap()
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_columnIndexOfId)
        if (!_collectionintervals.containsKey(_tmpKey)) {
          _collectionintervals.put(_tmpKey, mutableListOf())
        }
      }
      // The rewind is needed so the second loop can read the same override rows after the interval
      // fetch.
      _stmt.reset()
      __fetchRelationshipscheduleDayOverrideIntervalsAsappVelvitixCoreDatabaseEntityScheduleDayOverrideIntervalEntity(_connection,
          _collectionintervals)
      // The second pass builds each override, attaches its intervals and appends it to its
      // schedule's list.
      while (_stmt.step()) {
        val _tmpKey_1: String
        _tmpKey_1 = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<ScheduleDayOverrideRelation>? = _map[_tmpKey_1]
        if (_tmpRelation != null) {
          val _item_1: ScheduleDayOverrideRelation
          val _tmpOverride: ScheduleDayOverrideEntity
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
          _tmpDeletedAt = if (_tmp_4 == null) null else RoomTypeConverters.epochMillisecondsToInstant(_tmp_4)
          _tmpOverride = ScheduleDayOverrideEntity(_tmpId,_tmpWorkScheduleId,_tmpLocalDate,
              _tmpKindRawValue,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt)
          val _tmpIntervalsCollection: MutableList<ScheduleDayOverrideIntervalEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          // The key is present because the first pass registered each override id returned by this
          // statement.
          _tmpIntervalsCollection = _collectionintervals.getValue(_tmpKey_2)
          _item_1 = ScheduleDayOverrideRelation(_tmpOverride, _tmpIntervalsCollection)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Converter functions are called directly on RoomTypeConverters, so no converter instances need
   * to be supplied.
   */
  public companion object {
    /**
     * The list is empty, so the database has no converter objects to pass in when creating this
     * DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
