package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.entity.SyncOutboxEntryEntity
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.util.UUID

class RoomVelvitixWriteScope(
    private val appointmentDao: AppointmentDao,
    override val now: Instant,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    // Bumps the parent appointment's updatedAt and enqueues the appointment for sync.
    private suspend fun touchServiceLineParent(appointmentId: UUID) {
        val affectedRows = writeStatement(PersistedModelType.APPOINTMENT) {
            appointmentDao.touchUpdatedAt(appointmentId, now)
        }
        // The row check runs before the re-read, so nothing is enqueued unless it passes.
        ensureSingleRow(PersistedModelType.APPOINTMENT, affectedRows)
        // Re-read after the touch so the enqueued op follows the parent's current deletedAt: a
        // soft-deleted parent is sent as a tombstone, not an upsert.
        val parent = requireAppointment(appointmentId)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.APPOINTMENT,
            entityId = appointmentId,
            op = tombstoneOpFor(parent.deletedAt),
        )
    }

    private fun tombstoneOpFor(deletedAt: Instant?): SyncOutboxOp = if (deletedAt != null) {
        SyncOutboxOp.TOMBSTONE
    } else {
        SyncOutboxOp.UPSERT
    }

    private suspend fun enqueueScheduleRootForSync(workScheduleId: UUID) {
        val schedule = findWorkSchedule(workScheduleId)
            ?: recordNotFound(PersistedModelType.WORK_SCHEDULE)
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.WORK_SCHEDULE,
            entityId = workScheduleId,
            op = tombstoneOpFor(schedule.deletedAt),
        )
    }

    /**
     * Versions have no outbox entity type of their own, so their changes reach sync by enqueueing
     * the owning work schedule.
     */
    private suspend fun enqueueScheduleRootForSyncOfVersion(scheduleVersionId: UUID) {
        val version = findWorkScheduleVersion(scheduleVersionId)
            ?: recordNotFound(PersistedModelType.WORK_SCHEDULE_VERSION)
        enqueueScheduleRootForSync(version.workScheduleId)
    }

    /**
     * Day overrides likewise sync through the owning work schedule.
     */
    private suspend fun enqueueScheduleRootForSyncOfOverride(dayOverrideId: UUID) {
        val override = findScheduleDayOverride(dayOverrideId)
            ?: recordNotFound(PersistedModelType.SCHEDULE_DAY_OVERRIDE)
        enqueueScheduleRootForSync(override.workScheduleId)
    }

    private fun requireCanonicalPackageDays(
        modelType: PersistedModelType,
        days: List<Instant?>,
    ) {
        // Null days pass and an empty list passes, but one non-canonical day rejects the whole
        // write.
        days.forEach { instant ->
            if (instant != null && !DomainTime.isCanonicalPackageDay(instant)) {
                invalidWriteIntent(modelType)
            }
        }
    }

    /**
     * Arguments are positional, so this order must match the entity's constructor parameters.
     */
    private fun SyncOutboxEntry.toEntity(): SyncOutboxEntryEntity = SyncOutboxEntryEntity(
        id,
        entityType.rawValue,
        entityId,
        op.rawValue,
        enqueuedAt,
        inFlightBatchId,
    )

    private suspend fun requireClient(id: UUID): Client {
        return findClient(id) ?: recordNotFound(PersistedModelType.CLIENT)
    }

    private suspend fun requireAppointment(id: UUID): Appointment {
        return findAppointment(id) ?: recordNotFound(PersistedModelType.APPOINTMENT)
    }

    private suspend fun requireExpense(id: UUID): Expense {
        return findExpense(id) ?: recordNotFound(PersistedModelType.EXPENSE)
    }
}
