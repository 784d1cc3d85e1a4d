package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.CalendarBlockDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ServiceDao
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service

/**
 * Each insert validates first, writes the row, then records the change for sync, and returns the
 * value it was given rather than a re-read row.
 */
internal class RoomVelvitixWriteScope(
    private val packageUsageDao: PackageUsageDao,
    private val serviceDao: ServiceDao,
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
    private val calendarBlockDao: CalendarBlockDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {

    // A usage can only be inserted live, and its usedAt has to be a canonical package day.
    override suspend fun insertPackageUsage(value: PackageUsage): PackageUsage {
        validateInsert(
            modelType = PersistedModelType.PACKAGE_USAGE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
            marker = value.deletedAt,
        )
        // The marker passed to validateInsert is checked again here, because a usage carrying
        // deletedAt is refused as an invalid write intent rather than stored as a tombstone.
        if (value.deletedAt != null) invalidWriteIntent(PersistedModelType.PACKAGE_USAGE)
        requireCanonicalPackageDays(
            modelType = PersistedModelType.PACKAGE_USAGE,
            days = listOf(value.usedAt),
        )
        // Only one active usage per appointment: an existing one aborts the transaction with a
        // write conflict. This read-then-insert is only a sound guard inside the write transaction.
        if (packageUsageDao.getActiveByAppointmentId(value.appointmentId) != null) {
            // Aborting throws away every write already made in this transaction, not just this
            // usage.
            abortVelvitixTransaction(
                VelvitixTransactionFailure.WriteConflict(PersistedModelType.PACKAGE_USAGE),
            )
        }

        writeStatement(PersistedModelType.PACKAGE_USAGE) {
            packageUsageDao.insert(writeValue(value.toEntity()))
        }
        enqueueSyncOutbox(SyncOutboxEntityType.PACKAGE_USAGE, value.id, SyncOutboxOp.UPSERT)
        return value
    }

    // Catalog rows (Service) are validated with archivedAt as their marker.
    override suspend fun insertService(value: Service): Service {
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
        validateInsert(
            modelType = PersistedModelType.APPOINTMENT_SERVICE_LINE,
            createdAt = value.createdAt,
            updatedAt = value.updatedAt,
        )
        writeStatement(PersistedModelType.APPOINTMENT_SERVICE_LINE) {
            appointmentServiceLineDao.insert(writeValue(value.toEntity()))
        }
        // The parent is touched only after the line insert, so the appointment change covers a
        // line that is already written.
        touchServiceLineParent(value.appointmentId)
        return value
    }

    // A calendar block is validated as a scheduling row and queued for sync.
    override suspend fun insertCalendarBlock(value: CalendarBlock): CalendarBlock {
        // Unlike a package usage, a calendar block may be inserted with deletedAt already set, and
        // it is then queued with the matching tombstone op.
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

}
