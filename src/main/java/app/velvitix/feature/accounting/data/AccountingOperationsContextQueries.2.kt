package app.velvitix.feature.accounting.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import java.util.Collections
import java.util.UUID

/** Maps the entity rows to domain models, stopping at the first mapping failure. */
internal fun AccountingOperationsContextEntitySnapshot.toDomain(
    cancellationCheckpoint: () -> Unit,
): EntityMappingResult<AccountingOperationsContextSnapshot> {
    // Lists map in order clients, appointments, packages; a failure returns at once, so later
    // lists are never mapped.
    val clients = when (val result = clients.mapAllEntities(cancellationCheckpoint) { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val appointments = when (val result = appointments.mapAllEntities(cancellationCheckpoint) { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    val packages = when (val result = packages.mapAllEntities(cancellationCheckpoint) { it.toDomain() }) {
        is EntityMappingResult.Failure -> return result
        is EntityMappingResult.Success -> result.value
    }
    return EntityMappingResult.Success(
        AccountingOperationsContextSnapshot(
            clientsById = clients.immutableIndexBy { it.id },
            appointmentsById = appointments.immutableIndexBy { it.id },
            packagesById = packages.immutableIndexBy { it.id },
        ),
    )
}

/**
 * Duplicates collapse in associateWith, so a repeated id makes the lists differ. Sorting uses the
 * string form, not UUID.compareTo, whose signed halves order differently. An empty list passes.
 */
internal fun List<UUID>.isStableUniqueOrder(): Boolean {
    val expectedOrder = asSequence()
        .associateWith { it.toString() }
        .entries
        .sortedWith(compareBy { it.value })
        .map { it.key }
    return this == expectedOrder
}

/** Returns distinct non-null ids sorted by their string form. */
internal fun <Value : Any> List<Value>.stableIds(selector: (Value) -> UUID?): List<UUID> =
    mapNotNull(selector)
        .asSequence()
        .associateWith { it.toString() }
        .entries
        .sortedWith(compareBy { it.value })
        .map { it.key }

/**
 * associateBy keeps the last value for a repeated id, and the wrapper rejects writes through the
 * returned map.
 */
private fun <Value : Any> List<Value>.immutableIndexBy(selector: (Value) -> UUID): Map<UUID, Value> =
    Collections.unmodifiableMap(associateBy(selector))
