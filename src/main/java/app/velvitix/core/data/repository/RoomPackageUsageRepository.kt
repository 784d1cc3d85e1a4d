package app.velvitix.core.data.repository

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.domain.model.PackageUsage
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Стандартная реализация [PackageUsageRepository]. Читаем только через [PackageUsageDao].
 */
class RoomPackageUsageRepository(
    private val packageUsageDao: PackageUsageDao,
) : PackageUsageRepository {

    /**
     * Which usages count as active is decided by the DAO query, not here.
     */
    override fun observeActiveForClient(clientId: UUID): Flow<EntityMappingResult<List<PackageUsage>>> =
        packageUsageDao.observeActiveForClient(clientId).mapAllEntities { it.toDomain() }

    override fun observeHistoryForPackage(packageId: UUID): Flow<EntityMappingResult<List<PackageUsage>>> =
        packageUsageDao.observeHistoryForPackage(packageId).mapAllEntities { it.toDomain() }

    /**
     * Same conversion as the others, keyed by appointment id instead of client.
     */
    override fun observeActiveForAppointment(appointmentId: UUID): Flow<EntityMappingResult<List<PackageUsage>>> =
        packageUsageDao.observeActiveForAppointment(appointmentId).mapAllEntities { it.toDomain() }
}
