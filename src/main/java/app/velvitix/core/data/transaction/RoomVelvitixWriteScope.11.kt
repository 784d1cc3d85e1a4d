package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ServiceDao
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service
import java.util.UUID

// Each update loads the current row, applies the caller's transform, checks the change and
// writes the replacement as a single row.
internal class RoomVelvitixWriteScope(
    private val packageUsageDao: PackageUsageDao,
    private val serviceDao: ServiceDao,
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    override suspend fun updatePackageUsage(
        id: UUID,
        transform: (PackageUsage) -> PackageUsage,
    ): PackageUsage {
        // validateUpdate compares the replacement with the stored row before any write, so a
        // transform it rejects leaves the table unchanged.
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
        requireCanonicalPackageDays(PersistedModelType.PACKAGE_USAGE, listOf(replacement.usedAt))
        val persisted = writeStatement(PersistedModelType.PACKAGE_USAGE) {
            packageUsageDao.update(replacement.toEntity().writeValue())
        }
        // The outbox entry is queued only after this single-row check.
        ensureSingleRow(PersistedModelType.PACKAGE_USAGE, persisted)
        // The outbox op is chosen from deletedAt, so setting or clearing the deletion marker
        // changes what sync receives.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.PACKAGE_USAGE,
            entityId = replacement.id,
            op = tombstoneOpFor(replacement.deletedAt),
        )
        return replacement
    }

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
        // Archiving still queues UPSERT, so archivedAt reaches sync as an ordinary field change.
        enqueueSyncOutbox(
            entityType = SyncOutboxEntityType.SERVICE,
            entityId = replacement.id,
            op = SyncOutboxOp.UPSERT,
        )
        return replacement
    }

    override suspend fun updateAppointmentServiceLine(
        id: UUID,
        transform: (AppointmentServiceLine) -> AppointmentServiceLine,
    ): AppointmentServiceLine {
        val current = requireAppointmentServiceLine(id)
        val replacement = transform(current)
        // No marker argument is passed, so service line updates get no deletedAt or archivedAt
        // transition check.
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
        // Service lines queue no outbox entry of their own; the parent appointment is touched
        // instead.
        touchServiceLineParent(replacement.appointmentId)
        return replacement
    }
}
