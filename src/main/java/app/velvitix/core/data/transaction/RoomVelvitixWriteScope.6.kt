package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.ClientLedgerEntryDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.ExpenseDao
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.Expense

// Insert operations for appointments, client ledger entries, expenses and client packages.
// Each one validates the record, writes its entity through the matching DAO and then queues
// a sync outbox entry.
class RoomVelvitixWriteScope internal constructor(
    private val appointmentDao: AppointmentDao,
    private val clientLedgerEntryDao: ClientLedgerEntryDao,
    private val expenseDao: ExpenseDao,
    private val clientPackageDao: ClientPackageDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {

    override suspend fun insertAppointment(value: Appointment): Appointment {
        validateInsert(
            modelType = PersistedModelType.APPOINTMENT,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.deletedAt,
        )
        // If writeStatement throws, the enqueue below is never reached, so no outbox entry exists
        // for a failed insert.
        writeStatement(PersistedModelType.APPOINTMENT) {
            appointmentDao.insert(writeValue(value.toEntity()))
        }
        // The outbox op follows deletedAt through tombstoneOpFor, so a deleted appointment is
        // queued differently from a live one.
        enqueueSyncOutbox(SyncOutboxEntityType.APPOINTMENT, value.id, tombstoneOpFor(value.deletedAt))
        // Returns the caller's value as given, not a row read back from the database.
        return value
    }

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
        // A voided entry still queues UPSERT, since voidedAt only goes to validation and never
        // changes the op.
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT_LEDGER_ENTRY, value.id, SyncOutboxOp.UPSERT)
        return value
    }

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

    override suspend fun insertClientPackage(value: ClientPackage): ClientPackage {
        validateInsert(
            modelType = PersistedModelType.CLIENT_PACKAGE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
        )
        // Packages pass no marker to validateInsert; their purchasedAt, startsAt and expiresAt are
        // checked here instead, before anything is written.
        requireCanonicalPackageDays(
            modelType = PersistedModelType.CLIENT_PACKAGE,
            days = listOf(value.purchasedAt, value.startsAt, value.expiresAt),
        )
        writeStatement(PersistedModelType.CLIENT_PACKAGE) {
            clientPackageDao.insert(writeValue(value.toEntity(zoneId)))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.CLIENT_PACKAGE, value.id, SyncOutboxOp.UPSERT)
        return value
    }

}
