package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.ExpenseDao
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.Expense
import java.util.UUID

// Update operations for appointments, expenses and client packages: each reads the current row,
// validates the change, writes the replacement and queues a sync outbox entry.
class RoomVelvitixWriteScope internal constructor(
    private val appointmentDao: AppointmentDao,
    private val expenseDao: ExpenseDao,
    private val clientPackageDao: ClientPackageDao,
) : VelvitixWriteScope,
    VelvitixSchedulingWriteScope {
    /**
     * The transform receives the row as currently stored. Its result is checked against that row's
     * id and createdAt before anything is written.
     */
    override suspend fun updateAppointment(
        id: UUID,
        transform: (Appointment) -> Appointment,
    ): Appointment {
        val current = requireAppointment(id)
        val updated = transform(current)
        // The client must stay the same, and the move between the old and new deletedAt must
        // satisfy markerTransitionIsValid.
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
        val affectedRows = writeStatement(PersistedModelType.APPOINTMENT) {
            appointmentDao.update(updated.toEntity().writeValue())
        }
        // The update must report exactly one affected row before an outbox entry is queued.
        ensureSingleRow(PersistedModelType.APPOINTMENT, affectedRows)
        // The outbox operation is chosen from updated.deletedAt, so deletion and ordinary edits
        // can queue different ops.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.APPOINTMENT,
            entityId = updated.id,
            op = tombstoneOpFor(updated.deletedAt),
        )
        return updated
    }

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
        // Unlike appointments, the op here never depends on voidedAt, so voiding an expense is
        // queued as an UPSERT.
        enqueueSyncOutbox(SyncOutboxEntityType.EXPENSE, updated.id, SyncOutboxOp.UPSERT)
        return updated
    }

    override suspend fun updateClientPackage(
        id: UUID,
        transform: (ClientPackage) -> ClientPackage,
    ): ClientPackage {
        val current = requireClientPackage(id)
        val updated = transform(current)
        // No marker check is passed here. The stable fields are whatever hasSamePackagePurchaseAs
        // compares.
        validateUpdate(
            modelType = PersistedModelType.CLIENT_PACKAGE,
            id = id,
            replacementId = updated.id,
            currentCreatedAt = current.createdAt,
            replacementCreatedAt = updated.createdAt,
            replacementUpdatedAt = updated.updatedAt,
            stableFieldsMatch = current.hasSamePackagePurchaseAs(updated),
        )
        // All three package dates must be canonical package days before the row is converted with
        // zoneId.
        requireCanonicalPackageDays(
            PersistedModelType.CLIENT_PACKAGE,
            listOf(updated.purchasedAt, updated.startsAt, updated.expiresAt),
        )
        val affectedRows = writeStatement(PersistedModelType.CLIENT_PACKAGE) {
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

}
