package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.toDomain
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
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.Expense
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * One instance serves as both the general and the scheduling write scope, so both share the same
 * DAOs, the same `now` and `zoneId`, and one open flag. Outbox entry ids come from their own
 * generator, which defaults to a random UUID even when `generateId` is fixed.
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
    // Starts open. Being private, only this class can change it.
    private var isOpen = true

    // Returns this same instance rather than a new scope, so scheduling writes use the same DAOs
    // and clock. The open check runs on each access, not just once.
    override val scheduling: VelvitixSchedulingWriteScope
        get() {
            ensureOpen()
            return this
        }

    override suspend fun findClient(id: UUID): Client? {
        // The open check runs before the DAO call, so it applies even when no row exists.
        ensureOpen()
        // A missing row yields null. The `?.` chain skips mapping in that case.
        return clientDao.getById(id)?.toDomain()?.storedValue()
    }

    override suspend fun findAppointment(id: UUID): Appointment? {
        ensureOpen()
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

    // The argument is the id of the expense being replaced, not the id of the returned expense.
    override suspend fun findExpenseReplacing(expenseId: UUID): Expense? {
        ensureOpen()
        return expenseDao.getReplacementForExpense(expenseId)?.toDomain()?.storedValue()
    }

    override suspend fun findClientPackage(id: UUID): ClientPackage? {
        ensureOpen()
        return clientPackageDao.getById(id)?.toDomain()?.storedValue()
    }

}
