/*
 * Converts a snapshot of database entities into the domain snapshot used for a backup export, with
 * one list per entity type. Each list goes through mapOrAbort, which hands it to mapAllEntities
 * along with a cancellation checkpoint and turns a failed mapping into an EntityMappingAbort
 * exception. The top-level function catches that exception, so the first list that fails ends the
 * conversion and its failure becomes the result. Lists after the failing one are never mapped.
 */
package app.velvitix.core.backup.export

import app.velvitix.core.backup.mapping.BackupExportSnapshot
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.database.entity.CalendarBlockEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.ExpenseEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity
import app.velvitix.core.database.entity.ServiceEntity
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleVersionEntity
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Kotlin evaluates the constructor arguments left to right, so the lists are mapped in the order
 * shown. If clients fails, for example, appointments and every later list are skipped.
 */
internal suspend fun BackupExportEntitySnapshot.toDomainSnapshot(): EntityMappingResult<BackupExportSnapshot> {
    // This is a bound reference to the current coroutine's ensureActive, passed down so the
    // mapping can check for cancellation. The CancellationException it throws passes straight
    // through, because the catch below handles only EntityMappingAbort.
    val cancellationCheckpoint = coroutineContext::ensureActive

    return try {
        val snapshot = BackupExportSnapshot(
            clients = mapOrAbort(clients, cancellationCheckpoint) { it.toDomain() },
            appointments = mapOrAbort(appointments, cancellationCheckpoint) { it.toDomain() },
            clientPackages = mapOrAbort(clientPackages, cancellationCheckpoint) { it.toDomain() },
            packageUsages = mapOrAbort(packageUsages, cancellationCheckpoint) { it.toDomain() },
            clientLedgerEntries = mapOrAbort(clientLedgerEntries, cancellationCheckpoint) { it.toDomain() },
            expenses = mapOrAbort(expenses, cancellationCheckpoint) { it.toDomain() },
            services = mapOrAbort(services, cancellationCheckpoint) { it.toDomain() },
            appointmentServiceLines = mapOrAbort(appointmentServiceLines, cancellationCheckpoint) { it.toDomain() },
            calendarBlocks = mapOrAbort(calendarBlocks, cancellationCheckpoint) { it.toDomain() },
            workSchedules = mapOrAbort(workSchedules, cancellationCheckpoint) { it.toDomain() },
            workScheduleVersions = mapOrAbort(workScheduleVersions, cancellationCheckpoint) { it.toDomain() },
            workScheduleIntervals = mapOrAbort(workScheduleIntervals, cancellationCheckpoint) { it.toDomain() },
            scheduleDayOverrides = mapOrAbort(scheduleDayOverrides, cancellationCheckpoint) { it.toDomain() },
            scheduleDayOverrideIntervals = mapOrAbort(
                scheduleDayOverrideIntervals,
                cancellationCheckpoint
            ) { it.toDomain() },
        )

        // Reached only when all fourteen lists mapped successfully.
        EntityMappingResult.Success(snapshot)
    } catch (abort: EntityMappingAbort) {
        // This is the Failure from the first list that failed, returned unchanged.
        abort.failure
    }
}

// Throws EntityMappingAbort on the first mapping failure so the caller can return it as the result.
private fun <Entity : Any, Domain : Any> mapOrAbort(
    entities: List<Entity>,
    cancellationCheckpoint: () -> Unit,
    mapper: (Entity) -> EntityMappingResult<Domain>,
): List<Domain> {
    // Turning a Failure into an exception lets each constructor argument above stay a plain list
    // while the conversion still stops at the first failure.
    return when (val result = mapAllEntities(entities, cancellationCheckpoint, mapper)) {
        is EntityMappingResult.Success -> result.value
        is EntityMappingResult.Failure -> throw EntityMappingAbort(result)
    }
}
