package app.velvitix.core.data.transaction

import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import java.time.Instant
import java.util.UUID

internal class RoomVelvitixWriteScope : VelvitixWriteScope, VelvitixSchedulingWriteScope {
    /**
     * A missing row is reported with its model type instead of returning null.
     */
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

    private fun validateInsert(
        modelType: PersistedModelType,
        createdAt: Instant,
        updatedAt: Instant,
        deletedAt: Instant? = null,
    ) {
        // The scope must still be open before any timestamp check runs.
        ensureOpen()
        // Every insert carries the scope's single now for createdAt and updatedAt. A non-null
        // deletedAt must also equal now.
        if (createdAt != now || updatedAt != now || (deletedAt != null && deletedAt != now)) {
            invalidWriteIntent(modelType)
        }
    }

    private fun validateSchedulingInsert(
        modelType: PersistedModelType,
        createdAt: Instant,
        updatedAt: Instant,
        deletedAt: Instant?,
    ) {
        validateInsert(modelType, createdAt, updatedAt, deletedAt)
        // Scheduling rows may not be inserted already deleted, even with deletedAt equal to now.
        if (deletedAt != null) invalidWriteIntent(modelType)
    }

    private fun validateUpdate(
        modelType: PersistedModelType,
        currentId: UUID,
        replacementId: UUID,
        currentCreatedAt: Instant,
        replacementCreatedAt: Instant,
        replacementUpdatedAt: Instant,
        sameStableInput: Boolean,
        markerIsValid: Boolean = true,
    ) {
        ensureOpen()
        // An update keeps the id and createdAt of the stored row, must stamp updatedAt with now,
        // and may not change stable input or make an invalid marker transition.
        if (replacementId != currentId ||
            replacementCreatedAt != currentCreatedAt ||
            replacementUpdatedAt != now ||
            !sameStableInput ||
            !markerIsValid
        ) {
            invalidWriteIntent(modelType)
        }
    }

    /**
     * Unchanged always passes. A set marker may be cleared to null only when allowNullToNow is
     * true. Moving to now passes from null, or from another instant only when allowNowToNow is
     * true.
     */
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
                    // Setting an unset marker to the scope's now is always accepted.
                    null -> true
                    else -> allowNowToNow
                }
        )

}
