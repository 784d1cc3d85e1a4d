/*
 * Turns the package, client and usage tables into a live stream of domain snapshots for the
 * accounting packages overview. Each change to any of the three tables triggers a fresh read of
 * all packages plus the clients and active usages they reference, inside one transaction. The raw
 * rows are then mapped to domain values on the computation dispatcher. If a newer change arrives
 * while mapping is still running, the older work is cancelled. Mapping stops at the first failing
 * row and emits that failure instead of a snapshot.
 */
package app.velvitix.feature.packages.data

import androidx.room.withTransaction
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.data.repository.readByUuidChunks
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.database.dao.PackageUsageDao
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import java.util.Collections
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

class AccountingPackagesOverviewQueries(
    private val database: VelvitixDatabase,
    private val clientPackageDao: ClientPackageDao,
    private val clientDao: ClientDao,
    private val packageUsageDao: PackageUsageDao,
    private val computationDispatcher: CoroutineDispatcher,
) : AccountingPackagesOverviewReadSource {
    override fun observe(): Flow<EntityMappingResult<AccountingPackagesOverviewSnapshot>> {
        // Any write to one of these tables re-runs the whole read. emitInitialState produces the
        // first load without waiting for a write.
        return database.invalidationTracker
            .createFlow("client_packages", "clients", "package_usages", emitInitialState = true)
            .mapLatest {
                // The transaction makes all three reads see the same database state, so usages
                // cannot be paired with a package list from before a concurrent write.
                val entities = database.withTransaction {
                    val packages = clientPackageDao.getAllForAccountingOverview()
                    // Related rows are read in UUID chunks to stay within query parameter limits.
                    AccountingPackagesOverviewEntitySnapshot(
                        packages = packages,
                        clients = readByUuidChunks(packages.map { it.clientId }, clientDao::getByIds),
                        usages = readByUuidChunks(packages.map { it.id }, packageUsageDao::getActiveByPackageIds),
                    )
                }
                // The bound ensureActive belongs to this coroutine's context, so a cancellation
                // from mapLatest stops mapping between rows instead of after the whole list.
                withContext(computationDispatcher) {
                    entities.toDomain(currentCoroutineContext()::ensureActive)
                }
            }
            .distinctUntilChanged()
    }
}

/**
 * Собирает сырые package, client и usage rows в доменные значения.
 * При первой ошибке маппинга возвращается она; иначе наружу возвращаются
 * только неизменяемые доменные списки без raw rows.
 */
internal fun AccountingPackagesOverviewEntitySnapshot.toDomain(
    cancellationCheckpoint: () -> Unit,
): EntityMappingResult<AccountingPackagesOverviewSnapshot> {
    // Mapping order is packages, then clients, then usages. A failure in packages returns before
    // clients or usages are mapped.
    val mappedPackages = when (
        val result = packages.mapAllEntities(
            cancellationCheckpoint = cancellationCheckpoint,
            mapper = ClientPackageEntity::toDomain,
        )
    ) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val clientProfiles = when (
        val result = clients.mapAllEntities(
            cancellationCheckpoint = cancellationCheckpoint,
            mapper = ClientEntity::toDomain,
        )
    ) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val usageEvents = when (
        val result = usages.mapAllEntities(
            cancellationCheckpoint = cancellationCheckpoint,
            mapper = PackageUsageEntity::toDomain,
        )
    ) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }

    // The result holds only fresh unmodifiable copies, so it never shares a mutable list with the
    // mapper's output.
    return EntityMappingResult.Success(
        AccountingPackagesOverviewSnapshot(
            packages = mappedPackages.immutableCopy(),
            clients = clientProfiles.immutableCopy(),
            usages = usageEvents.immutableCopy(),
        ),
    )
}

/**
 * Copies before wrapping, so a later change to the source list cannot show through the wrapper,
 * and callers cannot modify the result.
 */
private fun <Value> List<Value>.immutableCopy(): List<Value> =
    Collections.unmodifiableList(ArrayList(this))
