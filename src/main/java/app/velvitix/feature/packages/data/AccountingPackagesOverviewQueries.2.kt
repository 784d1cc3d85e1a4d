package app.velvitix.feature.packages.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import java.util.Collections

/**
 * Собирает сырые package, client и usage rows в доменные значения.
 * При первой ошибке маппинга возвращается она; иначе наружу возвращаются
 * только неизменяемые доменные списки без raw rows.
 */
internal fun AccountingPackagesOverviewEntitySnapshot.toDomain(
    cancellationCheckpoint: () -> Unit,
): EntityMappingResult<AccountingPackagesOverviewSnapshot> {
    // Packages, then clients, then usages: the first failing list is returned as is, and the lists
    // after it are never mapped.
    val mappedPackages = when (
        val result = packages.mapAllEntities(
            cancellationCheckpoint = cancellationCheckpoint,
            transform = ClientPackageEntity::toDomain,
        )
    ) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val clientProfiles = when (
        val result = clients.mapAllEntities(
            cancellationCheckpoint = cancellationCheckpoint,
            transform = ClientEntity::toDomain,
        )
    ) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val usageEvents = when (
        val result = usages.mapAllEntities(
            cancellationCheckpoint = cancellationCheckpoint,
            transform = PackageUsageEntity::toDomain,
        )
    ) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }

    // Reached only when all three lists mapped successfully.
    return EntityMappingResult.Success(
        AccountingPackagesOverviewSnapshot(
            packages = mappedPackages.immutableCopy(),
            clients = clientProfiles.immutableCopy(),
            usages = usageEvents.immutableCopy(),
        ),
    )
}

/**
 * Copy before wrapping: a bare unmodifiable wrapper would still show later changes made to the
 * source list.
 */
private fun <Value> List<Value>.immutableCopy(): List<Value> =
    Collections.unmodifiableList(ArrayList(this))
