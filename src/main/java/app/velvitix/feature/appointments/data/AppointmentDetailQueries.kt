package app.velvitix.feature.appointments.data

import androidx.room.withTransaction
import app.velvitix.core.data.mapper.EntityMappingError
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.PersistedModelType
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.data.repository.readByUuidChunks
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.AppointmentServiceLineDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.dao.WorkScheduleTransactionDataSource
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.domain.scheduling.PersistedScheduleAdapter
import java.time.ZoneId
import java.util.Collections
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest

class AppointmentDetailQueries(
    private val database: VelvitixDatabase,
    private val appointmentDao: AppointmentDao,
    private val clientDao: ClientDao,
    private val clientPackageDao: ClientPackageDao,
    private val packageUsageDao: PackageUsageDao,
    private val appointmentServiceLineDao: AppointmentServiceLineDao,
    private val workScheduleDao: WorkScheduleTransactionDataSource,
) : AppointmentDetailReadSource {
    /**
     * Emits once at subscription because emitInitialState is true, then again on every
     * invalidation of the listed tables; mapLatest cancels a read still running when a newer
     * change arrives, and distinctUntilChanged drops results equal to the previous one, so writes
     * that leave the mapped view unchanged emit nothing.
     */
    override fun observe(appointmentId: UUID): Flow<EntityMappingResult<AppointmentDetailReadSnapshot?>> =
        database.invalidationTracker.createFlow(
            "appointments",
            "clients",
            "client_packages",
            "package_usages",
            "appointment_service_lines",
            "work_schedules",
            emitInitialState = true,
        ).mapLatest {
            // One transaction keeps the several DAO reads consistent with each other; without it a
            // write landing between two reads could pair rows from before and after that write.
            val snapshot = database.withTransaction {
                readSnapshot(appointmentId)
            }
            snapshot.toDomain(appointmentId = appointmentId)
        }.distinctUntilChanged()

    suspend fun readSnapshot(appointmentId: UUID): AppointmentDetailEntitySnapshot? {
        val appointment = appointmentDao.getById(appointmentId) ?: return null
        val client = clientDao.getById(appointment.clientId)
        val activePackageUsages = packageUsageDao.getActiveForClient(appointment.clientId)
        val clientPackages = clientPackageDao.getForClient(appointment.clientId)
        // Appointments are read in chunks to stay within the query parameter limit.
        val usageAppointments = readByUuidChunks(
            activePackageUsages.map { usage -> usage.appointmentId },
            appointmentDao::getByIds,
        )
        // Only usages for this one appointment are requested, through a one-element id list.
        val selectedPackageUsages = packageUsageDao.getActiveByAppointmentIds(listOf(appointmentId))
        val serviceLines = appointmentServiceLineDao.getForAppointment(appointmentId)
        val clientAppointments = appointmentDao.getVisibleForClient(appointment.clientId)
        // All active schedule candidates are loaded regardless of client; toScheduleZoneIdOrNull
        // later uses them only when there is exactly one.
        val workSchedules = workScheduleDao.getActiveCandidates()
        return AppointmentDetailEntitySnapshot(
            appointment = appointment,
            client = client,
            clientPackages = clientPackages,
            packageUsages = activePackageUsages,
            packageUsageAppointments = usageAppointments,
            appointmentPackageUsages = selectedPackageUsages,
            serviceLines = serviceLines,
            clientAppointments = clientAppointments,
            activeScheduleCandidates = workSchedules,
        )
    }
}

/**
 * Returns the first Failure unchanged, so later collections are never mapped once one fails. A
 * null snapshot is a successful absence, not an error, while a snapshot whose appointment id
 * differs from the requested id is rejected as an invalid appointment.
 */
internal fun AppointmentDetailEntitySnapshot?.toDomain(appointmentId: UUID): EntityMappingResult<AppointmentDetailReadSnapshot?> {
    if (this == null) return EntityMappingResult.Success(null)
    if (appointment.id != appointmentId) {
        return invalid(PersistedModelType.APPOINTMENT)
    }
    val mappedAppointment = when (val result = appointment.toDomain()) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    // A missing client row is reported as an invalid client rather than passed on as null.
    val clientEntity = client ?: return invalid(PersistedModelType.CLIENT)
    val mappedClient = when (val result = clientEntity.toDomain()) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val mappedClientPackages = when (val result = clientPackages.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val mappedPackageUsages = when (val result = packageUsages.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    // Each usage-linked appointment must appear only once.
    val usageAppointmentClientIds = LinkedHashMap<UUID, UUID>()
    // put returns the earlier client id for a repeated key, so with rows A, B, A the third put
    // fails the whole mapping; LinkedHashMap keeps the read order in the exposed map.
    packageUsageAppointments.forEach { row ->
        if (usageAppointmentClientIds.put(row.id, row.clientId) != null) return invalid(PersistedModelType.PACKAGE_USAGE)
    }
    val mappedAppointmentPackageUsages = when (val result = appointmentPackageUsages.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val mappedServiceLines = when (val result = serviceLines.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val mappedClientAppointments = when (val result = clientAppointments.mapAllEntities { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    // The id map is exposed as a read-only view, and scheduleZoneId is the only field that becomes
    // null instead of failing the result.
    return EntityMappingResult.Success(
        AppointmentDetailReadSnapshot(
            appointment = mappedAppointment,
            client = mappedClient,
            clientPackages = mappedClientPackages,
            packageUsages = mappedPackageUsages,
            packageUsageAppointmentClientIds = Collections.unmodifiableMap(usageAppointmentClientIds),
            appointmentPackageUsages = mappedAppointmentPackageUsages,
            serviceLines = mappedServiceLines,
            clientAppointments = mappedClientAppointments,
            scheduleZoneId = activeScheduleCandidates.toScheduleZoneIdOrNull(),
        ),
    )
}

/**
 * Yields a zone only when exactly one candidate exists: zero candidates, two or more, or one
 * schedule that fails to map all give null.
 */
private fun List<WorkScheduleEntity>.toScheduleZoneIdOrNull(): ZoneId? {
    val entity = singleOrNull() ?: return null
    val schedule = when (val result = entity.toDomain()) {
        is EntityMappingResult.Failure -> return null
        is EntityMappingResult.Success -> result.value
    }
    return PersistedScheduleAdapter.zoneIdOrNull(schedule)
}

/**
 * Wraps a model type in the InvalidModel failure used for the rejections this file makes itself.
 */
private fun invalid(modelType: PersistedModelType): EntityMappingResult.Failure {
    return EntityMappingResult.Failure(EntityMappingError.InvalidModel(modelType))
}
