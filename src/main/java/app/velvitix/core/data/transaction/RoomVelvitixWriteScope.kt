/*
 * Implements the reads and writes that run inside one Room database transaction, with a single
 * fixed now and zoneId shared by all of them. A read fetches an entity from its DAO and maps it to
 * a domain model, and aborts the transaction when the stored row cannot be mapped. A write first
 * validates the caller's model against now and, for updates, against the current row. It then maps
 * the model to an entity and runs the DAO statement through writeStatement, requiring exactly one
 * affected row wherever a count or flag comes back, and finally records a sync outbox entry. Each
 * outbox enqueue may abandon a prepared push batch holding the entity, resolves matching rejected
 * changes and bumps the single sync store revision; child scheduling rows and service lines also
 * re-enqueue their parent. Each public method checks isOpen, either directly or through the lookup
 * or validation it starts with, so close() must be called when the transaction ends.
 */
package app.velvitix.core.data.transaction

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteException
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientLedgerEntryDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.ExpenseDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.database.dao.ScheduleDayOverrideTransactionDataSource
import app.velvitix.core.database.dao.ServiceDao
import app.velvitix.core.database.dao.SyncFrozenPushBatchDao
import app.velvitix.core.database.dao.SyncOutboxDao
import app.velvitix.core.database.dao.SyncPushLifecycleDao
import app.velvitix.core.database.dao.SyncRejectedChangeDao
import app.velvitix.core.database.dao.SyncReplicaStateDao
import app.velvitix.core.database.dao.SyncStoreStateDao
import app.velvitix.core.database.dao.WorkScheduleIntervalDao
import app.velvitix.core.database.dao.WorkScheduleTransactionDataSource
import app.velvitix.core.database.dao.WorkScheduleVersionTransactionDataSource
import app.velvitix.core.database.entity.SyncOutboxEntryEntity
import app.velvitix.core.database.entity.SyncStoreStateEntity
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.core.sync.state.SyncPushLifecyclePhase
import app.velvitix.core.sync.state.SyncStateActions
import app.velvitix.core.sync.state.SyncStateSingletons
import app.velvitix.core.sync.state.SyncStateValidationException
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * now and zoneId are fixed at construction, so every timestamp check in one scope compares against
 * the same instant, and every outbox entry and revision bump is stamped with it.
 * generateOutboxEntryId defaults to random UUIDs and is only called when the entity has no pending
 * outbox entry.
 */
class RoomVelvitixWriteScope(
    private val clientDao: ClientDao,
    private val appointmentDao: AppointmentDao,
    private val clientLedgerEntryDao: ClientLedgerEntryDao,
    private val expenseDao: ExpenseDao,
    private val clientPackageDao: ClientPackageDao,
    private val packageUsageDao: PackageUsageDao,
    private val serviceDao: ServiceDao,
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
    private val calendarBlockDao: CalendarBlockDao,
    private val workScheduleDao: WorkScheduleTransactionDataSource,
    private val workScheduleVersionDao: WorkScheduleVersionTransactionDataSource,
    private val workScheduleIntervalDao: WorkScheduleIntervalDao,
    private val scheduleDayOverrideDao: ScheduleDayOverrideTransactionDataSource,
    private val scheduleDayOverrideIntervalDao: ScheduleDayOverrideIntervalDao,
    private val syncOutboxDao: SyncOutboxDao,
    private val syncReplicaStateDao: SyncReplicaStateDao,
    private val syncFrozenPushBatchDao: SyncFrozenPushBatchDao,
    private val syncStoreStateDao: SyncStoreStateDao,
    private val syncPushLifecycleDao: SyncPushLifecycleDao,
    private val syncRejectedChangeDao: SyncRejectedChangeDao,
    private val generateId: () -> UUID,
    private val generateOutboxEntryId: () -> UUID = { UUID.randomUUID() },
    override val now: Instant,
    override val zoneId: ZoneId,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    // Starts true, and only close() flips it. Nothing sets it back, so one scope serves exactly
    // one transaction.
    private var isOpen = true

    // Scheduling operations are implemented on this same object, so after the open check the
    // property hands back this rather than a separate scope. On a closed scope it fails here
    // instead of returning something that would fail on first use.
    override val scheduling: VelvitixSchedulingWriteScope
        get() {
            ensureOpen()
            return this
        }

    override suspend fun findClient(id: UUID): Client? {
        ensureOpen()
        return clientDao.getById(id)?.toDomain()?.storedValue()
    }

    override suspend fun findAppointment(id: UUID): Appointment? {
        ensureOpen()
        // Same pattern as findClient: null only when the DAO finds no row.
        return appointmentDao.getById(id)?.toDomain()?.storedValue()
    }

    override suspend fun findClientLedgerEntry(id: UUID): ClientLedgerEntry? {
        ensureOpen()
        return clientLedgerEntryDao.getById(id)?.toDomain()?.storedValue()
    }

    override suspend fun findExpense(id: UUID): Expense? {
        ensureOpen()
        return expenseDao.getById(id)?.toDomain()?.storedValue()
    }

    // Returns the expense the DAO reports as replacing expenseId, or null when it reports none.
    // Stored-data mapping failures abort just as in the plain lookups.
    override suspend fun findExpenseReplacing(expenseId: UUID): Expense? {
        ensureOpen()
        return expenseDao.getReplacementForExpense(expenseId)?.toDomain()?.storedValue()
    }

    override suspend fun findClientPackage(id: UUID): ClientPackage? {
        ensureOpen()
        // A package read here is mapped without zoneId, even though writing one goes through
        // toEntity(zoneId).
        return clientPackageDao.getById(id)?.toDomain()?.storedValue()
    }

    // Lookup functions read one stored record by id, check that the scope is still
    // open, and map the record to its domain model.
    override suspend fun findPackageUsage(id: UUID): PackageUsage? {
        ensureOpen()
        return packageUsageDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    // The DAO returns at most one row here. insertPackageUsage uses the same query to refuse a
    // second active usage for the appointment.
    override suspend fun findActivePackageUsageForAppointment(appointmentId: UUID): PackageUsage? {
        ensureOpen()
        return packageUsageDao.getActiveByAppointmentId(appointmentId)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findService(id: UUID): Service? {
        ensureOpen()
        return serviceDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findAppointmentServiceLine(id: UUID): AppointmentServiceLine? {
        ensureOpen()
        return appointmentServiceLineDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    // The block is returned with its deletedAt as stored; this lookup does not filter tombstoned
    // rows.
    override suspend fun findCalendarBlock(id: UUID): CalendarBlock? {
        ensureOpen()
        return calendarBlockDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findWorkSchedule(id: UUID): WorkSchedule? {
        ensureOpen()
        // Also used by enqueueScheduleRootForSync, where a null result becomes a RecordNotFound
        // abort.
        return workScheduleDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findWorkScheduleVersion(id: UUID): WorkScheduleVersion? {
        ensureOpen()
        return workScheduleVersionDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findWorkScheduleInterval(id: UUID): WorkScheduleInterval? {
        ensureOpen()
        return workScheduleIntervalDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }
    override suspend fun findScheduleDayOverride(id: UUID): ScheduleDayOverride? {
        ensureOpen()
        // Also reached from enqueueScheduleRootForSyncOfOverride, which needs the override's
        // workScheduleId to find the schedule root.
        return scheduleDayOverrideDao.getById(id)
            ?.toDomain()
            ?.storedValue()
    }


    override suspend fun findScheduleDayOverrideInterval(id: UUID): ScheduleDayOverrideInterval? {
        ensureOpen()
        // Written with an early return, but the outcome matches the other lookups: no row gives
        // null and a mapping failure aborts.
        val entity = scheduleDayOverrideIntervalDao.getById(id) ?: return null
        return entity.toDomain()?.storedValue()
    }

    // The DAO receives the window's start and exclusive end unchanged. Which appointments count as
    // open candidates is decided by the query, not here.
    override suspend fun getOpenAppointmentCandidates(window: InstantInterval): List<Appointment> {
        ensureOpen()
        val entities = appointmentDao.getOpenCandidatesStartingInWindow(
            window.start,
            window.endExclusive,
        )
        return mapStoredList(entities) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerEntriesForAppointment(appointmentId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        // Ledger lists keep the DAO's row order; nothing here sorts or filters them.
        return mapStoredList(clientLedgerEntryDao.getForAppointment(appointmentId)) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerEntriesForClient(clientId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        return mapStoredList(clientLedgerEntryDao.getForClient(clientId)) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerCorrectionsForEntry(reversedEntryId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        // Takes the id of the entry being reversed and returns the entries the DAO links to it as
        // corrections.
        return mapStoredList(clientLedgerEntryDao.getCorrectionsForEntry(reversedEntryId)) { entity -> entity.toDomain() }
    }

    override suspend fun getLedgerEntriesForPackage(packageId: UUID): List<ClientLedgerEntry> {
        ensureOpen()
        return mapStoredList(clientLedgerEntryDao.getForPackage(packageId)) { entity -> entity.toDomain() }
    }

    override suspend fun getActivePackageUsages(packageId: UUID): List<PackageUsage> {
        ensureOpen()
        // Only rows the DAO reports as active are mapped. getPackageUsageHistory below asks the
        // DAO for the package's history instead.
        return mapStoredList(packageUsageDao.getActiveForPackage(packageId)) { dto -> dto.toDomain() }
    }

    // Write scope whose read queries load stored rows and convert them to domain models.

    override suspend fun getPackageUsageHistory(packageId: UUID): List<PackageUsage> {
        ensureOpen()
        return mapStoredList(packageUsageDao.getHistoryForPackage(packageId)) { entity ->
            entity.toDomain()
        }
    }

    override suspend fun getAppointmentServiceLines(appointmentId: UUID): List<AppointmentServiceLine> {
        ensureOpen()
        return mapStoredList(appointmentServiceLineDao.getForAppointment(appointmentId)) { entity ->
            entity.toDomain()
        }
    }

    // Takes no argument, so which schedules are active candidates is decided entirely by the DAO
    // query.
    override suspend fun getActiveWorkScheduleCandidates(): List<WorkSchedule> {
        ensureOpen()
        return mapStoredList(workScheduleDao.getActiveCandidates()) { entity ->
            entity.toDomain()
        }
    }

    // Returns every active version the DAO finds for the schedule. Choosing the one that applies
    // on a given date is left to the caller.
    override suspend fun getActiveWorkScheduleVersions(workScheduleId: UUID): List<WorkScheduleVersion> {
        ensureOpen()
        return mapStoredList(workScheduleVersionDao.getActiveForSchedule(workScheduleId)) { entity ->
            entity.toDomain()
        }
    }

    // The intervals of one schedule version that the DAO reports as active, in DAO order.
    override suspend fun getActiveWorkScheduleIntervals(
        scheduleVersionId: UUID,
    ): List<WorkScheduleInterval> {
        ensureOpen()
        return mapStoredList(
            workScheduleIntervalDao.getActiveForVersion(scheduleVersionId),
        ) { entity ->
            entity.toDomain()
        }
    }

    override suspend fun getActiveScheduleDayOverrides(
        workScheduleId: UUID,
    ): List<ScheduleDayOverride> {
        ensureOpen()
        return mapStoredList(
            scheduleDayOverrideDao.getActiveForSchedule(workScheduleId),
        ) { entity ->
            entity.toDomain()
        }
    }

    // localDate is passed to the DAO as the same string; nothing here parses or checks its format.
    override suspend fun getActiveScheduleDayOverrideCandidates(
        workScheduleId: UUID,
        localDate: String,
    ): List<ScheduleDayOverride> {
        ensureOpen()
        return mapStoredList(
            scheduleDayOverrideDao.getActiveCandidatesForDate(workScheduleId, localDate),
        ) { it.toDomain() }
    }

    override suspend fun getActiveScheduleDayOverrideIntervals(
        dayOverrideId: UUID,
    ): List<ScheduleDayOverrideInterval> {
        ensureOpen()
        // An empty list means the override has no active intervals, not that the override is
        // missing.
        return mapStoredList(
            scheduleDayOverrideIntervalDao.getActiveForOverride(dayOverrideId),
        ) { it.toDomain() }
    }

    // startInclusive is passed straight to the DAO; rows starting exactly at it are included
    // according to the parameter's name.
    override suspend fun getOpenAppointmentsStartingAtOrAfter(
        startInclusive: Instant,
    ): List<Appointment> {
        ensureOpen()
        return mapStoredList(
            appointmentDao.getOpenStartingAtOrAfter(startInclusive),
        ) { it.toDomain() }
    }

    override suspend fun getActiveCalendarBlocksOverlapping(
        window: InstantInterval,
    ): List<CalendarBlock> {
        ensureOpen()
        // Uses the window's start and endExclusive as the overlap bounds given to the DAO.
        return mapStoredList(
            calendarBlockDao.getActiveOverlapping(
                window.start,
                window.endExclusive,
            ),
        ) { it.toDomain() }
    }

    override suspend fun getActiveCalendarBlocksEndingAfter(
        startInclusive: Instant,
    ): List<CalendarBlock> {
        ensureOpen()
        // Blocks the DAO reports as ending after startInclusive; the comparison itself lives in
        // the query.
        return mapStoredList(
            calendarBlockDao.getActiveEndingAfter(startInclusive),
        ) { it.toDomain() }
    }

    // Order matters: validation, then the insert, then the outbox entry. An abort at any step
    // means no outbox entry is written. The caller's model is returned as is, not re-read from the
    // database.
    override suspend fun insertClient(value: Client): Client {
        validateInsert(
            modelType = PersistedModelType.CLIENT,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.archivedAt,
        )
        // writeValue aborts with InvalidWriteData if the model cannot map to an entity, so the DAO
        // never sees a half-mapped row.
        writeStatement(PersistedModelType.CLIENT) {
            clientDao.insert(writeValue(value.toEntity()))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT, value.id, SyncOutboxOp.UPSERT)
        return value
    }

    // Marks the scope as closed; later calls are rejected by ensureOpen().
    internal fun close() {
        // Only the flag changes; nothing is flushed or rolled back here. Afterwards ensureOpen
        // makes every check in this class fail.
        isOpen = false
    }

    // Insert operations for appointments, client ledger entries, expenses and client packages.
    // Each one validates the record, writes its entity through the matching DAO and then queues
    // a sync outbox entry.

    override suspend fun insertAppointment(value: Appointment): Appointment {
        // deletedAt may be null or exactly now, so an appointment can be created already
        // tombstoned. In that case tombstoneOpFor below enqueues TOMBSTONE instead of UPSERT.
        validateInsert(
            modelType = PersistedModelType.APPOINTMENT,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.deletedAt,
        )
        writeStatement(PersistedModelType.APPOINTMENT) {
            appointmentDao.insert(writeValue(value.toEntity()))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.APPOINTMENT, value.id, tombstoneOpFor(value.deletedAt))
        return value
    }

    // voidedAt may be now at insert time, but the outbox op stays UPSERT either way; only
    // deletedAt-based types use tombstoneOpFor.
    override suspend fun insertClientLedgerEntry(value: ClientLedgerEntry): ClientLedgerEntry {
        validateInsert(
            modelType = PersistedModelType.CLIENT_LEDGER_ENTRY,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.voidedAt,
        )
        writeStatement(PersistedModelType.CLIENT_LEDGER_ENTRY) {
            clientLedgerEntryDao.insert(writeValue(value.toEntity()))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT_LEDGER_ENTRY, value.id, SyncOutboxOp.UPSERT)
        return value
    }

    // Same rules as ledger entries: voidedAt null or now, and the outbox op is always UPSERT.
    override suspend fun insertExpense(value: Expense): Expense {
        validateInsert(
            modelType = PersistedModelType.EXPENSE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.voidedAt,
        )
        writeStatement(PersistedModelType.EXPENSE) {
            expenseDao.insert(writeValue(value.toEntity()))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.EXPENSE, value.id, SyncOutboxOp.UPSERT)
        return value
    }

    // No marker is passed, so only createdAt and updatedAt are checked against now. After that,
    // each non-null day among purchasedAt, startsAt and expiresAt must pass the canonical package
    // day check.
    override suspend fun insertClientPackage(value: ClientPackage): ClientPackage {
        validateInsert(
            modelType = PersistedModelType.CLIENT_PACKAGE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
        )
        requireCanonicalPackageDays(
            modelType = PersistedModelType.CLIENT_PACKAGE,
            days = listOf(value.purchasedAt, value.startsAt, value.expiresAt),
        )
        writeStatement(PersistedModelType.CLIENT_PACKAGE) {
            // Only the client package mapping takes the scope's zoneId when building its entity.
            clientPackageDao.insert(writeValue(value.toEntity(zoneId)))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT_PACKAGE, value.id, SyncOutboxOp.UPSERT)
        return value
    }


    // A usage can only be inserted live, and its usedAt has to be a canonical package day.
    override suspend fun insertPackageUsage(value: PackageUsage): PackageUsage {
        // validateInsert would accept deletedAt equal to now, so the explicit check on the next
        // line is what rejects any non-null deletedAt.
        validateInsert(
            modelType = PersistedModelType.PACKAGE_USAGE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.deletedAt,
        )
        if (value.deletedAt != null) invalidWriteIntent(PersistedModelType.PACKAGE_USAGE)
        requireCanonicalPackageDays(
            modelType = PersistedModelType.PACKAGE_USAGE,
            days = listOf(value.usedAt),
        )
        // Only one active usage per appointment: an existing one aborts the transaction with a
        // write conflict. This read-then-insert is only a sound guard inside the write transaction.
        if (packageUsageDao.getActiveByAppointmentId(value.appointmentId) != null) {
            // Aborts as WriteConflict, the same failure a unique constraint violation would
            // produce, so callers handle both the same way.
            abortVelvitixTransaction(
                VelvitixTransactionFailure.WriteConflict(PersistedModelType.PACKAGE_USAGE),
            )
        }

        // Because the check above aborts on an existing active usage, the enqueue below always
        // sends UPSERT.
        writeStatement(PersistedModelType.PACKAGE_USAGE) {
            packageUsageDao.insert(writeValue(value.toEntity()))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.PACKAGE_USAGE, value.id, SyncOutboxOp.UPSERT)
        return value
    }

    // Catalog rows (Service) are validated with archivedAt as their marker.
    override suspend fun insertService(value: Service): Service {
        // archivedAt may be null or now when the service is created; the outbox op is UPSERT in
        // both cases.
        validateInsert(
            modelType = PersistedModelType.SERVICE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.archivedAt,
        )
        writeStatement(PersistedModelType.SERVICE) {
            serviceDao.insert(writeValue(value.toEntity()))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.SERVICE, value.id, SyncOutboxOp.UPSERT)
        return value
    }

    // Lines get no outbox entry of their own; instead the parent appointment is touched so
    // service-line edits count as a change to it (see touchServiceLineParent).
    override suspend fun insertAppointmentServiceLine(value: AppointmentServiceLine): AppointmentServiceLine {
        // No marker is checked for service lines, only that createdAt and updatedAt equal now.
        validateInsert(
            modelType = PersistedModelType.APPOINTMENT_SERVICE_LINE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
        )
        writeStatement(PersistedModelType.APPOINTMENT_SERVICE_LINE) {
            appointmentServiceLineDao.insert(writeValue(value.toEntity()))
        }
        // Runs after the insert. If the parent appointment row is missing, touchUpdatedAt affects
        // 0 rows and the transaction aborts with a WriteConflict for APPOINTMENT.
        touchServiceLineParent(value.appointmentId)
        return value
    }

    // A calendar block is validated as a scheduling row and queued for sync.
    override suspend fun insertCalendarBlock(value: CalendarBlock): CalendarBlock {
        // validateSchedulingInsert rejects any non-null deletedAt, so tombstoneOpFor on the
        // enqueue below yields UPSERT here; the same holds for every scheduling insert.
        validateSchedulingInsert(
            modelType = PersistedModelType.CALENDAR_BLOCK,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            deletedAt = value.deletedAt,
        )
        writeStatement(PersistedModelType.CALENDAR_BLOCK) {
            calendarBlockDao.insert(writeValue(value.toEntity()))
        }
        // The outbox op follows deletedAt -- see [tombstoneOpFor].
        enqueueSyncOutbox(SyncOutboxEntityType.CALENDAR_BLOCK, value.id, tombstoneOpFor(value.deletedAt))
        return value
    }

    // Insert operations validate the row, write it through its DAO, record a sync outbox
    // entry and, for versions and intervals, refresh the owning schedule root.

    override suspend fun insertWorkSchedule(value: WorkSchedule): WorkSchedule {
        // insertIfNoActiveSchedule returns a Boolean, not a row count. false means the DAO skipped
        // the insert; it becomes 0, and ensureSingleRow aborts with WriteConflict.
        validateSchedulingInsert(
            modelType = PersistedModelType.WORK_SCHEDULE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            deletedAt = value.deletedAt,
        )
        // The DAO reports whether the row was inserted; map that to an affected-row count.
        ensureSingleRow(
            modelType = PersistedModelType.WORK_SCHEDULE,
            affectedRows = if (
                writeStatement(PersistedModelType.WORK_SCHEDULE) {
                    // Mapping happens inside writeStatement, but a mapping failure is not a
                    // SQLiteException, so it still aborts as InvalidWriteData rather than as a
                    // WriteConflict.
                    workScheduleDao.insertIfNoActiveSchedule(
                        writeValue(
                            value
                                .toEntity(),
                        ),
                    )
                }
            ) 1 else 0,
        )
        // deletedAt was required to be null above, so this enqueues UPSERT.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE,
            entityId = value.id,
            op = tombstoneOpFor(value.deletedAt),
        )
        return value
    }

    override suspend fun insertWorkScheduleVersion(value: WorkScheduleVersion): WorkScheduleVersion {
        validateSchedulingInsert(
            modelType = PersistedModelType.WORK_SCHEDULE_VERSION,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            deletedAt = value.deletedAt,
        )
        // The DAO reports whether the row was inserted; map that to an affected-row count.
        ensureSingleRow(
            modelType = PersistedModelType.WORK_SCHEDULE_VERSION,
            affectedRows = if (
                writeStatement(PersistedModelType.WORK_SCHEDULE_VERSION) {
                    // A false return, the DAO skipping the insert, counts as 0 rows and aborts
                    // with WriteConflict in the same way as for schedules.
                    workScheduleVersionDao.insertIfNoActiveVersionForDate(
                        writeValue(
                            value
                                .toEntity(),
                        ),
                    )
                }
            ) 1 else 0,
        )
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_VERSION,
            entityId = value.id,
            op = tombstoneOpFor(value.deletedAt),
        )
        // The parent schedule gets its own outbox entry after the version's. Each enqueue bumps
        // the store revision, so this insert raises it by two, for example from 10 to 12.
        enqueueScheduleRootForSync(value.workScheduleId)
        return value
    }

    override suspend fun insertWorkScheduleInterval(value: WorkScheduleInterval): WorkScheduleInterval {
        validateSchedulingInsert(
            modelType = PersistedModelType.WORK_SCHEDULE_INTERVAL,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            deletedAt = value.deletedAt,
        )
        writeStatement(PersistedModelType.WORK_SCHEDULE_INTERVAL) {
            // A plain insert; interval rows have no skip-if-active variant, so conflicts can only
            // come from SQLite constraints through writeStatement.
            workScheduleIntervalDao.insert(
                writeValue(
                    value
                        .toEntity(),
                ),
            )
        }
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_INTERVAL,
            entityId = value.id,
            op = tombstoneOpFor(value.deletedAt),
        )
        // Looks up the version and then its schedule. If either is missing, the transaction aborts
        // with RecordNotFound for that type, after the interval row and its outbox entry were
        // already written in this transaction.
        enqueueScheduleRootForSyncOfVersion(value.scheduleVersionId)
        return value
    }

    override suspend fun insertScheduleDayOverride(value: ScheduleDayOverride): ScheduleDayOverride {
        validateSchedulingInsert(
            PersistedModelType.SCHEDULE_DAY_OVERRIDE,
            value.createdAt,
            value.updatedAt,
            value.deletedAt,
        )
        // inserted is the DAO's Boolean; the entity is mapped through the extension form of
        // writeValue with the same abort on failure.
        val inserted = writeStatement(PersistedModelType.SCHEDULE_DAY_OVERRIDE) {
            val entity = value.toEntity().writeValue()
            scheduleDayOverrideDao.insertIfNoActiveOverrideForDate(entity)
        }
        // A skipped insert (an active override already exists for the date) counts as zero rows.
        ensureSingleRow(PersistedModelType.SCHEDULE_DAY_OVERRIDE, if (inserted) 1 else 0)
        enqueueSyncOutbox(
            SyncOutboxEntityType.SCHEDULE_DAY_OVERRIDE,
            value.id,
            tombstoneOpFor(value.deletedAt),
        )
        // Queues the owning schedule root after the override's own entry, giving a second revision
        // bump.
        enqueueScheduleRootForSync(value.workScheduleId)
        return value
    }
    // Same flow as the other scheduling inserts, except that the root is reached through the
    // parent day override.
    override suspend fun insertScheduleDayOverrideInterval(
        value: ScheduleDayOverrideInterval,
    ): ScheduleDayOverrideInterval {
        validateSchedulingInsert(
            PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            value.createdAt,
            value.updatedAt,
            value.deletedAt,
        )
        writeStatement(PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL) {
            val entity = value.toEntity().writeValue()
            // The DAO result is ignored here; only SQLite constraint failures can stop this
            // insert.
            scheduleDayOverrideIntervalDao.insert(entity)
        }
        enqueueSyncOutbox(
            SyncOutboxEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            value.id,
            tombstoneOpFor(value.deletedAt),
        )
        // The schedule root owning the parent day override is queued for sync as well.
        enqueueScheduleRootForSyncOfOverride(value.dayOverrideId)
        // The overrides and schedule lookups run after the insert, so a missing parent aborts the
        // whole transaction with RecordNotFound.
        return value
    }
    // requireClient also performs the open check. transform receives the stored model and must
    // return one with the same id and createdAt and with updatedAt set to now.
    override suspend fun updateClient(id: UUID, transform: (Client) -> Client): Client {
        val current = requireClient(id)
        val replacement = transform(current)
        // stableFieldsMatch is true, so any client field other than id and createdAt may change.
        // archivedAt may stay the same, go from null to now, go from set to null, or be re-stamped
        // from an older value to now.
        validateUpdate(
            modelType = PersistedModelType.CLIENT,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = true,
            markerIsValid = markerTransitionIsValid(
                current = current.archivedAt,
                replacement = replacement.archivedAt,
                allowNullToNow = true,
                allowNowToNow = true,
            ),
        )
        // The replacement is mapped and updated only after validation has passed. The DAO's
        // affected-row count must then be exactly 1.
        val affectedRows = writeStatement(PersistedModelType.CLIENT) {
            clientDao.update(replacement.toEntity().writeValue())
        }
        // 0 rows, for example when the row disappeared between the read and the update, aborts as
        // WriteConflict rather than RecordNotFound.
        ensureSingleRow(PersistedModelType.CLIENT, affectedRows)
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT, replacement.id, SyncOutboxOp.UPSERT)
        return replacement
    }

    // Update operations for appointments, expenses and client packages: each reads the current row,
    // validates the change, writes the replacement and queues a sync outbox entry.
    override suspend fun updateAppointment(
        id: UUID,
        transform: (Appointment) -> Appointment,
    ): Appointment {
        // clientId must stay the same. deletedAt may only stay the same or go from null to now:
        // null→now passes, T0→T0 passes, T0→null and T0→now abort with InvalidWriteIntent.
        val current = requireAppointment(id)
        val updated = transform(current)
        validateUpdate(
            modelType = PersistedModelType.APPOINTMENT,
            id = id,
            replacementId = updated.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = updated.createdAt,
            replacementUpdatedAt = updated.updatedAt,
            stableFieldsMatch = current.clientId == updated.clientId,
            markerIsValid = markerTransitionIsValid(
                current.deletedAt,
                updated.deletedAt,
                false,
            ),
        )
        // The update's row count goes to ensureSingleRow below. A constraint failure aborts as
        // WriteConflict through writeStatement.
        val affectedRows = writeStatement(PersistedModelType.APPOINTMENT) {
            appointmentDao.update(updated.toEntity().writeValue())
        }
        ensureSingleRow(PersistedModelType.APPOINTMENT, affectedRows)
        // A tombstoned replacement enqueues TOMBSTONE, a live one UPSERT; the op is overwritten on
        // any pending entry for the appointment.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.APPOINTMENT,
            entityId = updated.id,
            op = tombstoneOpFor(updated.deletedAt),
        )
        return updated
    }

    // Title, amount, currency, occurredAt, note and replacesExpenseId are fixed by
    // hasSameExpenseHistoryAs. voidedAt may only stay the same or go from null to now.
    override suspend fun updateExpense(
        id: UUID,
        transform: (Expense) -> Expense,
    ): Expense {
        val current = requireExpense(id)
        val updated = transform(current)
        validateUpdate(
            modelType = PersistedModelType.EXPENSE,
            id = id,
            replacementId = updated.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = updated.createdAt,
            replacementUpdatedAt = updated.updatedAt,
            stableFieldsMatch = current.hasSameExpenseHistoryAs(updated),
            markerIsValid = markerTransitionIsValid(
                current.voidedAt,
                updated.voidedAt,
                false,
            ),
        )
        val affectedRows = writeStatement(PersistedModelType.EXPENSE) {
            expenseDao.update(updated.toEntity().writeValue())
        }
        ensureSingleRow(PersistedModelType.EXPENSE, affectedRows)
        // The op is UPSERT even when this update voids the expense.
        enqueueSyncOutbox(SyncOutboxEntityType.EXPENSE, updated.id, SyncOutboxOp.UPSERT)
        return updated
    }

    // There is no marker argument, so markerIsValid defaults to true. The purchase fields compared
    // by hasSamePackagePurchaseAs must not change.
    override suspend fun updateClientPackage(
        id: UUID,
        transform: (ClientPackage) -> ClientPackage,
    ): ClientPackage {
        val current = requireClientPackage(id)
        val updated = transform(current)
        validateUpdate(
            modelType = PersistedModelType.CLIENT_PACKAGE,
            id = id,
            replacementId = updated.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = updated.createdAt,
            replacementUpdatedAt = updated.updatedAt,
            stableFieldsMatch = current.hasSamePackagePurchaseAs(updated),
        )
        // Runs after validateUpdate, so a replacement that both changes a fixed field and has a
        // non-canonical day aborts on the first check. Null days are skipped.
        requireCanonicalPackageDays(
            PersistedModelType.CLIENT_PACKAGE,
            listOf(updated.purchasedAt, updated.startsAt, updated.expiresAt),
        )
        val affectedRows = writeStatement(PersistedModelType.CLIENT_PACKAGE) {
            // As on insert, the entity mapping uses the scope's zoneId.
            clientPackageDao.update(updated.toEntity(zoneId).writeValue())
        }
        ensureSingleRow(PersistedModelType.CLIENT_PACKAGE, affectedRows)
        enqueueSyncOutbox(
            SyncOutboxEntityType.CLIENT_PACKAGE,
            updated.id,
            SyncOutboxOp.UPSERT,
        )
        return updated
    }

    // Each update loads the current row, applies the caller's transform, checks the change and
    // writes the replacement as a single row.
    override suspend fun updatePackageUsage(
        id: UUID,
        transform: (PackageUsage) -> PackageUsage,
    ): PackageUsage {
        // Package, appointment, units and note are fixed. deletedAt may only stay the same or go
        // from null to now.
        val current = requirePackageUsage(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.PACKAGE_USAGE,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = current.hasSameUsageIdentityAs(replacement),
            markerIsValid = markerTransitionIsValid(
                current.deletedAt,
                replacement.deletedAt,
                false,
            ),
        )
        // Only usedAt is checked for packages days here, after the identity and marker checks.
        requireCanonicalPackageDays(PersistedModelType.PACKAGE_USAGE, listOf(replacement.usedAt))
        val persisted = writeStatement(PersistedModelType.PACKAGE_USAGE) {
            packageUsageDao.update(replacement.toEntity().writeValue())
        }
        ensureSingleRow(PersistedModelType.PACKAGE_USAGE, persisted)
        // Setting deletedAt to now in this update enqueues TOMBSTONE for the usage.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.PACKAGE_USAGE,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        return replacement
    }

    // The third argument lets archivedAt go from set to null. Re-stamping an already set
    // archivedAt to now is rejected, unlike for clients, because allowNowToNow keeps its false
    // default.
    override suspend fun updateService(
        id: UUID,
        transform: (Service) -> Service,
    ): Service {
        val current = requireService(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.SERVICE,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = true,
            markerIsValid = markerTransitionIsValid(
                current.archivedAt,
                replacement.archivedAt,
                true,
            ),
        )
        val persisted = writeStatement(PersistedModelType.SERVICE) {
            serviceDao.update(replacement.toEntity().writeValue())
        }
        ensureSingleRow(PersistedModelType.SERVICE, persisted)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.SERVICE,
            entityId = replacement.id,
            op = SyncOutboxOp.UPSERT,
        )
        return replacement
    }

    // Only appointmentId is fixed, and line rows carry no marker. The parent appointment is
    // touched after the write, as on insert and delete.
    override suspend fun updateAppointmentServiceLine(
        id: UUID,
        transform: (AppointmentServiceLine) -> AppointmentServiceLine,
    ): AppointmentServiceLine {
        val current = requireAppointmentServiceLine(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.APPOINTMENT_SERVICE_LINE,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = current.appointmentId == replacement.appointmentId,
        )
        val persisted = writeStatement(PersistedModelType.APPOINTMENT_SERVICE_LINE) {
            appointmentServiceLineDao.update(replacement.toEntity().writeValue())
        }
        ensureSingleRow(PersistedModelType.APPOINTMENT_SERVICE_LINE, persisted)
        // A touched parent whose deletedAt is set is enqueued as TOMBSTONE even though only its
        // line changed.
        touchServiceLineParent(replacement.appointmentId)
        return replacement
    }


    // Every field may change except id and createdAt. deletedAt may only stay the same or go from
    // null to now.
    override suspend fun updateCalendarBlock(
        id: UUID,
        transform: (CalendarBlock) -> CalendarBlock,
    ): CalendarBlock {
        val current = requireCalendarBlock(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.CALENDAR_BLOCK,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = true,
            markerIsValid = markerTransitionIsValid(current.deletedAt, replacement.deletedAt, false),
        )
        val affected = writeStatement(PersistedModelType.CALENDAR_BLOCK) {
            calendarBlockDao.update(writeValue(replacement.toEntity()))
        }
        ensureSingleRow(PersistedModelType.CALENDAR_BLOCK, affected)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.CALENDAR_BLOCK,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        return replacement
    }

    // markerIsValid requires deletedAt to be unchanged, so this update can neither delete nor
    // restore a schedule. The op below mirrors whatever deletedAt already was.
    override suspend fun updateWorkSchedule(
        id: UUID,
        transform: (WorkSchedule) -> WorkSchedule,
    ): WorkSchedule {
        val current = requireWorkSchedule(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.WORK_SCHEDULE,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = true,
            markerIsValid = replacement.deletedAt == current.deletedAt,
        )
        val affected = writeStatement(PersistedModelType.WORK_SCHEDULE) {
            workScheduleDao.update(writeValue(replacement.toEntity()))
        }
        ensureSingleRow(PersistedModelType.WORK_SCHEDULE, affected)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        return replacement
    }

    // The owning schedule and effectiveFromLocalDate are fixed. deletedAt may only go from null to
    // now or stay the same.
    override suspend fun updateWorkScheduleVersion(
        id: UUID,
        transform: (WorkScheduleVersion) -> WorkScheduleVersion,
    ): WorkScheduleVersion {
        val current = requireWorkScheduleVersion(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.WORK_SCHEDULE_VERSION,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = current.workScheduleId == replacement.workScheduleId &&
                current.effectiveFromLocalDate == replacement.effectiveFromLocalDate,
            markerIsValid = markerTransitionIsValid(current.deletedAt, replacement.deletedAt, false),
        )
        val affected = writeStatement(PersistedModelType.WORK_SCHEDULE_VERSION) {
            workScheduleVersionDao.update(writeValue(replacement.toEntity()))
        }
        ensureSingleRow(PersistedModelType.WORK_SCHEDULE_VERSION, affected)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_VERSION,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        // Uses the replacement's workScheduleId, which equals the current one because of the
        // stable field check.
        enqueueScheduleRootForSync(replacement.workScheduleId)
        return replacement
    }

    // Update operations for work schedule intervals and schedule day overrides: each one
    // validates the change, writes it through the DAO and queues the matching sync entries.
    override suspend fun updateWorkScheduleInterval(
        id: UUID,
        transform: (WorkScheduleInterval) -> WorkScheduleInterval,
    ): WorkScheduleInterval {
        // Version, weekday, startMinute and endMinute are fixed, so retiming an interval has to go
        // through deleting it and inserting a new one.
        val current = requireWorkScheduleInterval(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.WORK_SCHEDULE_INTERVAL,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch =
                current.scheduleVersionId == replacement.scheduleVersionId &&
                    current.weekday == replacement.weekday &&
                    current.startMinute == replacement.startMinute &&
                    current.endMinute == replacement.endMinute,
            markerIsValid =
                markerTransitionIsValid(
                    current.deletedAt,
                    replacement.deletedAt,
                    false,
                ),
        )
        val affectedRows =
            writeStatement(PersistedModelType.WORK_SCHEDULE_INTERVAL) {
                workScheduleIntervalDao.update(replacement.toEntity().writeValue())
            }
        ensureSingleRow(PersistedModelType.WORK_SCHEDULE_INTERVAL, affectedRows)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE_INTERVAL,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        // Re-queues the schedule root by looking up the version first, exactly as
        // insertWorkScheduleInterval does.
        enqueueScheduleRootForSyncOfVersion(replacement.scheduleVersionId)
        return replacement
    }

    override suspend fun updateScheduleDayOverride(
        id: UUID,
        transform: (ScheduleDayOverride) -> ScheduleDayOverride,
    ): ScheduleDayOverride {
        // Schedule, localDate and kind are fixed; deletedAt may only stay the same or go from null
        // to now.
        val current = requireScheduleDayOverride(id)
        val replacement = transform(current)
        validateUpdate(
            modelType = PersistedModelType.SCHEDULE_DAY_OVERRIDE,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch =
                current.workScheduleId == replacement.workScheduleId &&
                    current.localDate == replacement.localDate &&
                    current.kind == replacement.kind,
            markerIsValid =
                markerTransitionIsValid(
                    current.deletedAt,
                    replacement.deletedAt,
                    false,
                ),
        )
        val affectedRows =
            writeStatement(PersistedModelType.SCHEDULE_DAY_OVERRIDE) {
                scheduleDayOverrideDao.update(replacement.toEntity().writeValue())
            }
        ensureSingleRow(PersistedModelType.SCHEDULE_DAY_OVERRIDE, affectedRows)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.SCHEDULE_DAY_OVERRIDE,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        // The schedule root entry follows the override's own entry, so the revision rises by two.
        enqueueScheduleRootForSync(replacement.workScheduleId)
        return replacement
    }


    override suspend fun updateScheduleDayOverrideInterval(
        id: UUID,
        transform: (ScheduleDayOverrideInterval) -> ScheduleDayOverrideInterval,
    ): ScheduleDayOverrideInterval {
        // Unlike the other updates, this one reads the current row with an explicit null check in
        // its lookup, but a missing row still aborts with RecordNotFound.
        val current = requireScheduleDayOverrideInterval(id)
        val replacement = transform(current)
        // The parent override and both minute bounds must match; only the remaining fields and the
        // deletedAt transition may differ.
        val stableFieldsMatch = current.dayOverrideId == replacement.dayOverrideId &&
            current.startMinute == replacement.startMinute &&
            current.endMinute == replacement.endMinute

        validateUpdate(
            modelType = PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            id = id,
            replacementId = replacement.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = replacement.createdAt,
            replacementUpdatedAt = replacement.updatedAt,
            stableFieldsMatch = stableFieldsMatch,
            markerIsValid = markerTransitionIsValid(current.deletedAt, replacement.deletedAt, false),
        )

        val affectedRows = writeStatement(PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL) {
            scheduleDayOverrideIntervalDao.update(replacement.toEntity().writeValue())
        }

        ensureSingleRow(PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL, affectedRows)
        enqueueSyncOutbox(
            SyncOutboxEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            replacement.id,
            tombstoneOpFor(replacement.deletedAt),
        )
        // The root is reached through the parent override, then through its schedule.
        enqueueScheduleRootForSyncOfOverride(replacement.dayOverrideId)
        return replacement
    }

    // Does not go through validateUpdate. The replacement comes entirely from returnedAt(now), and
    // the call is refused when the stored usage already reports isReturned.
    override suspend fun returnPackageUsage(id: UUID): PackageUsage {
        val current = requirePackageUsage(id)
        if (current.isReturned) invalidWriteIntent(PersistedModelType.PACKAGE_USAGE)
        // The outbox op below follows whatever deletedAt returnedAt produced on the replacement.
        val replacement = current.returnedAt(now)

        // Row count and constraint handling are the same as in updatePackageUsage.
        val affectedRows = writeStatement(PersistedModelType.PACKAGE_USAGE) {
            packageUsageDao.update(replacement.toEntity().writeValue())
        }

        ensureSingleRow(PersistedModelType.PACKAGE_USAGE, affectedRows)
        enqueueSyncOutbox(
            SyncOutboxEntityType.PACKAGE_USAGE,
            replacement.id,
            tombstoneOpFor(replacement.deletedAt),
        )
        return replacement
    }

    // Aborts with RecordNotFound if the line is missing. The returned value is the model as it was
    // read before the delete.
    override suspend fun deleteAppointmentServiceLine(id: UUID): AppointmentServiceLine {
        val current = requireAppointmentServiceLine(id)
        val affectedRows = writeStatement(PersistedModelType.APPOINTMENT_SERVICE_LINE) {
            // The stored model is mapped back to an entity for the DAO's delete, so a mapping
            // failure aborts with InvalidWriteData before anything is removed.
            appointmentServiceLineDao.delete(current.toEntity().writeValue())
        }

        ensureSingleRow(PersistedModelType.APPOINTMENT_SERVICE_LINE, affectedRows)
        // The parent is touched after the row is gone. A missing parent turns the whole delete
        // into a WriteConflict abort.
        touchServiceLineParent(current.appointmentId)
        return current
    }

    // Public, so callers can also queue an entity directly. The steps run in this order: release a
    // prepared batch holding the entity, resolve matching rejected changes, insert or overwrite
    // the pending entry, then bump the store revision.
    override suspend fun enqueueSyncOutbox(entityType: SyncOutboxEntityType, entityId: UUID, op: SyncOutboxOp): SyncOutboxEntry {
        ensureOpen()
        // Runs before the pending entry is read and rewritten, so a prepared batch that still
        // holds this entity is dealt with before its outbox row changes.
        releasePreparedBatchIfFrozen(entityType, entityId)

        writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
            // Rejected changes the DAO matches to this entity type and id are resolved, stamped
            // with now, as part of this enqueue.
            syncRejectedChangeDao.resolveMatching(
                entityType.rawValue,
                entityId,
                now,
            )
        }

        // A pending entry for the same entity keeps its id and is overwritten.
        val existing = syncOutboxDao.getPending(entityType.rawValue, entityId)
        // enqueuedAt is always now and inFlightBatchId always null. Example: an UPSERT and then a
        // TOMBSTONE for the same appointment in one scope leave one pending row, with the first id
        // and op TOMBSTONE.
        val record = SyncOutboxEntry(
            existing?.id ?: generateOutboxEntryId(),
            entityType,
            entityId,
            op,
            now,
            null,
        )
        val entity = record.toEntity()
        // The insert's return value is not checked. A SQLite constraint failure still becomes a
        // WriteConflict through writeStatement.
        if (existing == null) {
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncOutboxDao.insert(entity)
            }
        } else {
            // Overwriting the existing pending row must affect exactly one row, or the transaction
            // aborts with WriteConflict.
            ensureSingleRow(
                PersistedModelType.SYNC_OUTBOX_ENTRY,
                writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                    syncOutboxDao.update(entity)
                },
            )
        }
        // Runs on every enqueue, including overwrites of a pending entry, so two enqueues in one
        // scope raise the revision by two.
        bumpSyncStoreRevision()
        return record
    }

    /**
     * Every write in this scope stamps the same now.
     */
    // Abandons the in-flight batch of a marked outbox entry while that batch is still only prepared.
    private suspend fun releasePreparedBatchIfFrozen(
        entityType: SyncOutboxEntityType,
        entityId: UUID,
    ) {
        // No marked entry for this entity means no batch holds it, and nothing needs releasing.
        val targetFreeze = syncOutboxDao.getMarked(entityType.rawValue, entityId) ?: return
        // A marked entry without an in-flight batch id is treated as inconsistent sync state and
        // aborts with InvalidWriteIntent.
        val preparedBatchId =
            targetFreeze.inFlightBatchId
                ?: invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        val openFreezes = syncPushLifecycleDao.getAll()
        // Exactly one push lifecycle row must exist. Two or more abort on this line, and none
        // aborts on the next.
        if (openFreezes.size > 1) invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        val openFreeze =
            openFreezes.singleOrNull()
                ?: invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        // The lifecycle row must describe the same batch the entry is marked for; a mismatch
        // aborts.
        if (openFreeze.id != preparedBatchId) invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        // In any phase other than PREPARED the batch is left alone and the enqueue goes on to
        // overwrite the pending entry.
        if (openFreeze.phase != SyncPushLifecyclePhase.PREPARED.rawValue) return

        // A SyncStateValidationException from abandoning becomes InvalidWriteIntent. SQLite
        // constraint failures become WriteConflict through writeStatement, and other exceptions
        // propagate unchanged.
        try {
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncStateActions().abandonPreparedBatch(
                    preparedBatchId,
                    now,
                )
            }
        } catch (_: SyncStateValidationException) {
            invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        }
    }

    // A new SyncStateActions is built on each call over the same DAOs, so no state carries over
    // between calls.
    private fun syncStateActions(): SyncStateActions =
        SyncStateActions(
            replicaStateDao = syncReplicaStateDao,
            frozenPushBatchDao = syncFrozenPushBatchDao,
            storeStateDao = syncStoreStateDao,
            pushLifecycleDao = syncPushLifecycleDao,
            rejectedChangeDao = syncRejectedChangeDao,
            outboxDao = syncOutboxDao,
        )

    // Creates the store state row at revision 1, or increments the revision of the existing row.
    private suspend fun bumpSyncStoreRevision() {
        // The store state is a single row; finding more than one aborts the enqueue as
        // InvalidWriteIntent.
        val stores = syncStoreStateDao.getAll()
        if (stores.size > 1) invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        val current = stores.singleOrNull()
        if (current == null) {
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncStoreStateDao.insert(
                    SyncStoreStateEntity(
                        id = SyncStateSingletons.STORE_STATE_ID,
                        revision = 1,
                        updatedAt = now,
                    ),
                )
            }
            return
        }
        // Rejects negative revisions, and stops at Long.MAX_VALUE because adding 1 there would
        // wrap to Long.MIN_VALUE. Otherwise a revision of 7 becomes 8.
        if (current.revision < 0 || current.revision == Long.MAX_VALUE) {
            invalidWriteIntent(PersistedModelType.SYNC_OUTBOX_ENTRY)
        }
        val updated =
            writeStatement(PersistedModelType.SYNC_OUTBOX_ENTRY) {
                syncStoreStateDao.update(
                    current.copy(
                        revision = current.revision + 1,
                        updatedAt = now,
                    ),
                )
            }
        // The update must report exactly one row, or the transaction aborts as a WriteConflict on
        // the outbox type.
        ensureSingleRow(PersistedModelType.SYNC_OUTBOX_ENTRY, updated)
    }

    // Bumps the parent appointment's updatedAt and enqueues the appointment for sync.
    private suspend fun touchServiceLineParent(appointmentId: UUID) {
        // Used on line insert, update and delete. The parent's updatedAt is set to now by the DAO,
        // and 0 affected rows means the appointment is missing, which aborts as WriteConflict.
        val affectedRows = writeStatement(PersistedModelType.APPOINTMENT) {
            appointmentDao.touchUpdatedAt(appointmentId, now)
        }
        ensureSingleRow(PersistedModelType.APPOINTMENT, affectedRows)
        // Reads the parent again only to learn its deletedAt, so the enqueued op matches the
        // parent's current tombstone state.
        val parent = requireAppointment(appointmentId)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.APPOINTMENT,
            entityId = appointmentId,
            op = tombstoneOpFor(parent.deletedAt),
        )
    }

    // Any non-null deletedAt gives TOMBSTONE, regardless of its value; null gives UPSERT.
    private fun tombstoneOpFor(deletedAt: Instant?): SyncOutboxOp = if (deletedAt != null) {
        SyncOutboxOp.TOMBSTONE
    } else {
        SyncOutboxOp.UPSERT
    }

    // A missing schedule aborts with RecordNotFound for WORK_SCHEDULE. Otherwise the schedule's
    // own deletedAt chooses the op.
    private suspend fun enqueueScheduleRootForSync(workScheduleId: UUID) {
        val schedule = findWorkSchedule(workScheduleId)
            ?: recordNotFound(PersistedModelType.WORK_SCHEDULE)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE,
            entityId = workScheduleId,
            op = tombstoneOpFor(schedule.deletedAt),
        )
    }

    // A missing version aborts with RecordNotFound for WORK_SCHEDULE_VERSION before the schedule
    // is looked up.
    private suspend fun enqueueScheduleRootForSyncOfVersion(scheduleVersionId: UUID) {
        val version = findWorkScheduleVersion(scheduleVersionId)
            ?: recordNotFound(PersistedModelType.WORK_SCHEDULE_VERSION)
        enqueueScheduleRootForSync(version.workScheduleId)
    }

    // A missing override aborts with RecordNotFound for SCHEDULE_DAY_OVERRIDE before the schedule
    // is looked up.
    private suspend fun enqueueScheduleRootForSyncOfOverride(dayOverrideId: UUID) {
        val override = findScheduleDayOverride(dayOverrideId)
            ?: recordNotFound(PersistedModelType.SCHEDULE_DAY_OVERRIDE)
        enqueueScheduleRootForSync(override.workScheduleId)
    }

    // Null instants are skipped, so for example an absent expiresAt passes. The first
    // non-canonical day aborts with InvalidWriteIntent for the given model type.
    private fun requireCanonicalPackageDays(
        modelType: PersistedModelType,
        days: List<Instant?>,
    ) {
        days.forEach { instant ->
            if (instant != null && !DomainTime.isCanonicalPackageDay(instant)) {
                invalidWriteIntent(modelType)
            }
        }
    }

    // Entity type and op are stored as their rawValue forms; the remaining fields are copied as
    // they are.
    private fun SyncOutboxEntry.toEntity(): SyncOutboxEntryEntity = SyncOutboxEntryEntity(
        id,
        entityType.rawValue,
        entityId,
        op.rawValue,
        enqueuedAt,
        inFlightBatchId,
    )

    // The require helpers turn a null lookup into a RecordNotFound abort. Because find performs
    // the open check, each update also checks isOpen before calling transform.
    private suspend fun requireClient(id: UUID): Client {
        return findClient(id) ?: recordNotFound(PersistedModelType.CLIENT)
    }

    private suspend fun requireAppointment(id: UUID): Appointment {
        return findAppointment(id) ?: recordNotFound(PersistedModelType.APPOINTMENT)
    }

    private suspend fun requireExpense(id: UUID): Expense {
        return findExpense(id) ?: recordNotFound(PersistedModelType.EXPENSE)
    }

    private suspend fun requireClientPackage(id: UUID): ClientPackage =
        findClientPackage(id) ?: recordNotFound(PersistedModelType.CLIENT_PACKAGE)

    private suspend fun requirePackageUsage(id: UUID): PackageUsage =
        findPackageUsage(id) ?: recordNotFound(PersistedModelType.PACKAGE_USAGE)

    private suspend fun requireService(id: UUID): Service =
        findService(id) ?: recordNotFound(PersistedModelType.SERVICE)

    private suspend fun requireAppointmentServiceLine(id: UUID): AppointmentServiceLine =
        findAppointmentServiceLine(id)
            ?: recordNotFound(PersistedModelType.APPOINTMENT_SERVICE_LINE)

    private suspend fun requireCalendarBlock(id: UUID): CalendarBlock =
        findCalendarBlock(id) ?: recordNotFound(PersistedModelType.CALENDAR_BLOCK)

    private suspend fun requireWorkSchedule(id: UUID): WorkSchedule =
        findWorkSchedule(id) ?: recordNotFound(PersistedModelType.WORK_SCHEDULE)

    private suspend fun requireWorkScheduleVersion(id: UUID): WorkScheduleVersion =
        findWorkScheduleVersion(id)
            ?: recordNotFound(PersistedModelType.WORK_SCHEDULE_VERSION)

    private suspend fun requireWorkScheduleInterval(id: UUID): WorkScheduleInterval =
        findWorkScheduleInterval(id)
            ?: recordNotFound(PersistedModelType.WORK_SCHEDULE_INTERVAL)

    private suspend fun requireScheduleDayOverride(id: UUID): ScheduleDayOverride =
        findScheduleDayOverride(id)
            ?: recordNotFound(PersistedModelType.SCHEDULE_DAY_OVERRIDE)

    private suspend fun requireScheduleDayOverrideInterval(
        id: UUID,
    ): ScheduleDayOverrideInterval =
        findScheduleDayOverrideInterval(id)
            ?: recordNotFound(PersistedModelType.SCHEDULE_DAY_OVERRIDE_INTERVAL)

    // Timestamps must equal now exactly. With now = 12:00:00.000, a createdAt of 12:00:00.001
    // aborts with InvalidWriteIntent, and so does a marker of 11:59.
    private fun validateInsert(
        modelType: PersistedModelType,
        createdAt: Instant,
        updatedAt: Instant,
        marker: Instant? = null,
    ) {
        ensureOpen()
        // Every insert carries the scope's single now for createdAt and updatedAt. A non-null
        // marker must also equal now.
        if (createdAt != now || updatedAt != now || (marker != null && marker != now)) {
            invalidWriteIntent(modelType)
        }
    }

    // Reuses validateInsert with deletedAt as the marker, then rejects any non-null deletedAt, so
    // scheduling rows can only be created live.
    private fun validateSchedulingInsert(
        modelType: PersistedModelType,
        createdAt: Instant,
        updatedAt: Instant,
        deletedAt: Instant?,
    ) {
        validateInsert(modelType, createdAt, updatedAt, deletedAt)
        if (deletedAt != null) invalidWriteIntent(modelType)
    }

    // id and createdAt must be unchanged and updatedAt must equal now. The caller supplies the
    // stable field result and, where it applies, the marker rule. Any failing condition aborts
    // with InvalidWriteIntent.
    private fun validateUpdate(
        modelType: PersistedModelType,
        id: UUID,
        replacementId: UUID,
        currentCreatedAt: Instant,
        replacementCreatedAt: Instant,
        replacementUpdatedAt: Instant,
        stableFieldsMatch: Boolean,
        markerIsValid: Boolean = true,
    ) {
        ensureOpen()
        if (replacementId != id ||
            replacementCreatedAt != currentCreatedAt ||
            replacementUpdatedAt != now ||
            !stableFieldsMatch ||
            !markerIsValid
        ) {
            invalidWriteIntent(modelType)
        }
    }

    // Valid if the marker is unchanged; or if it is cleared from a set value and allowNullToNow is
    // true; or if it becomes now from null, or from a set value when allowNowToNow is true.
    // Example with both false: null→now passes, T0→null and T0→now fail.
    private fun markerTransitionIsValid(
        current: Instant?,
        replacement: Instant?,
        allowNullToNow: Boolean,
        allowNowToNow: Boolean = false,
    ): Boolean = replacement == current ||
        (
            replacement == null &&
                allowNullToNow &&
                current != null
        ) ||
        (
            replacement == now &&
                when (current) {
                    null -> true
                    else -> allowNowToNow
                }
        )

    // Shared by DAO update counts, the Boolean inserts converted to 1 or 0, and the outbox and
    // revision updates. Anything other than 1, including 2, aborts as WriteConflict.
    private fun ensureSingleRow(modelType: PersistedModelType, affectedRows: Int) {
        if (affectedRows != 1) {
            abortVelvitixTransaction(
                VelvitixTransactionFailure.WriteConflict(modelType = modelType),
            )
        }
    }

    // Runs a write and turns SQLite constraint failures into a write conflict.
    private suspend fun <Value> writeStatement(
        modelType: PersistedModelType,
        block: suspend () -> Value,
    ): Value {
        // Only SQLiteException is caught. Other exception types, and SQLite errors without a
        // constraint cause, propagate unchanged.
        return try {
            block()
        } catch (error: SQLiteException) {
            // The constraint exception may be wrapped, so the whole cause chain is searched rather
            // than only the caught exception's own type.
            if (error.hasConstraintCause()) {
                abortVelvitixTransaction(
                    VelvitixTransactionFailure.WriteConflict(modelType = modelType),
                )
            }
            throw error
        }
    }

    // Follows cause links until they run out, starting with the exception itself.
    private fun Throwable.hasConstraintCause(): Boolean =
        generateSequence(this) { throwable -> throwable.cause }
            .any { throwable -> throwable is SQLiteConstraintException }

    // Returns Nothing, so call sites can use it after ?: to end an expression with an abort.
    private fun recordNotFound(modelType: PersistedModelType): Nothing =
        abortVelvitixTransaction(
            VelvitixTransactionFailure.RecordNotFound(modelType = modelType),
        )

    // Used for every rule violation in validation, package day checks and sync state consistency
    // checks.
    private fun invalidWriteIntent(modelType: PersistedModelType): Nothing =
        abortVelvitixTransaction(
            VelvitixTransactionFailure.InvalidWriteIntent(modelType = modelType),
        )

    // Unlike the other guards, this fails with the IllegalStateException from check, not with a
    // transaction abort.
    private fun ensureOpen() {
        check(isOpen) {
            "VelvitixWriteScope is no longer inside its transaction"
        }
    }

    // For data read from the database. A mapping failure is reported as InvalidStoredData,
    // separately from failures on writes.
    private fun <Value> EntityMappingResult<Value>.storedValue(): Value =
        when (this) {
            is EntityMappingResult.Success -> value
            is EntityMappingResult.Failure -> abortVelvitixTransaction(
                VelvitixTransactionFailure.InvalidStoredData(error = error),
            )
        }

    // Both this function and the extension below compile to a method named writeValue taking an
    // EntityMappingResult, so one needs a different JVM name to avoid a clash.
    @JvmName("writeResultValue")
    private fun <Value> writeValue(result: EntityMappingResult<Value>): Value = result.writeValue()

    // For entities about to be written. A mapping failure is reported as InvalidWriteData.
    private fun <Value> EntityMappingResult<Value>.writeValue(): Value =
        when (this) {
            is EntityMappingResult.Success -> value
            is EntityMappingResult.Failure -> abortVelvitixTransaction(
                VelvitixTransactionFailure.InvalidWriteData(error = error),
            )
        }

    private suspend fun <Entity, Domain> mapStoredList(
        entities: List<Entity>,
        mapper: (Entity) -> EntityMappingResult<Domain>,
    ): List<Domain> {
        // Captures the caller's coroutine context so the check passed to mapAllEntities can call
        // ensureActive, which throws CancellationException once the coroutine has been cancelled.
        val context = coroutineContext
        return mapAllEntities(entities, { context.ensureActive() }, mapper).storedValue()
    }

    // Lists the expense fields an update may not change; voidedAt and the timestamps are checked
    // separately.
    private fun Expense.hasSameExpenseHistoryAs(other: Expense): Boolean =
        title == other.title &&
            amountMinor == other.amountMinor &&
            currencyCode == other.currencyCode &&
            occurredAt == other.occurredAt &&
            note == other.note &&
            replacesExpenseId == other.replacesExpenseId

    // Lists the purchase fields an update may not change. startsAt and expiresAt may change as
    // long as they stay canonical days.
    private fun ClientPackage.hasSamePackagePurchaseAs(other: ClientPackage): Boolean =
        clientId == other.clientId &&
            title == other.title &&
            totalUnits == other.totalUnits &&
            referencePriceMinor == other.referencePriceMinor &&
            purchasedAt == other.purchasedAt

    // Lists the usage fields an update may not change. usedAt may change, but must remain a
    // canonical package day.
    private fun PackageUsage.hasSameUsageIdentityAs(other: PackageUsage): Boolean =
        packageId == other.packageId &&
            appointmentId == other.appointmentId &&
            units == other.units &&
            note == other.note
}
