package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.ScheduleDayOverrideIntervalDao
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import java.util.UUID

class RoomVelvitixWriteScope(
    private val packageUsageDao: PackageUsageDao,
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
    private val scheduleDayOverrideIntervalDao: ScheduleDayOverrideIntervalDao,
) : VelvitixWriteScope, VelvitixSchedulingWriteScope {

    override suspend fun updateScheduleDayOverrideInterval(
        id: UUID,
        transform: (ScheduleDayOverrideInterval) -> ScheduleDayOverrideInterval,
    ): ScheduleDayOverrideInterval {
        val current = requireScheduleDayOverrideInterval(id)
        val replacement = transform(current)
        // The transform may not move the interval or attach it to another day override. Only these
        // three fields are compared here; the result goes to validateUpdate with the id and
        // timestamp checks.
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
        // Any interval change also enqueues the schedule root of its day override. Because
        // dayOverrideId must stay unchanged, the replacement's value names the same override as
        // the stored row.
        enqueueScheduleRootForSyncOfOverride(replacement.dayOverrideId)
        return replacement
    }

    override suspend fun returnPackageUsage(id: UUID): PackageUsage {
        val current = requirePackageUsage(id)
        // An already returned usage goes to invalidWriteIntent before any write, so its first
        // return time is not re-stamped.
        if (current.isReturned) invalidWriteIntent(PersistedModelType.PACKAGE_USAGE)
        val replacement = current.returnedAt(getNow())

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

    override suspend fun deleteAppointmentServiceLine(id: UUID): AppointmentServiceLine {
        val current = requireAppointmentServiceLine(id)
        val affectedRows = writeStatement(PersistedModelType.APPOINTMENT_SERVICE_LINE) {
            appointmentServiceLineDao.delete(current.toEntity().writeValue())
        }

        ensureSingleRow(PersistedModelType.APPOINTMENT_SERVICE_LINE, affectedRows)
        // This is a hard delete with no outbox entry for the line itself; the parent appointment
        // is touched instead.
        touchServiceLineParent(current.appointmentId)
        // Returns the line as it was read before deletion.
        return current
    }

}
