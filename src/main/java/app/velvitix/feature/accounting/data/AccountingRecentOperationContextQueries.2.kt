package app.velvitix.feature.accounting.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import java.util.Collections
import java.util.UUID

/**
 * Переводит сущности получателей recent operations в domain maps.
 * Первая ошибка маппинга возвращается как есть.
 */
internal fun AccountingRecentOperationContextEntitySnapshot.toDomain(): EntityMappingResult<AccountingRecentOperationContextSnapshot> {
    // Mapping runs clients, then appointments, then packages, and the first failure returns at
    // once, so later lists are never mapped.
    val mappedClients =
        when (val result = clients.mapAllEntities { entity -> entity.toDomain() }) {
            is EntityMappingResult.Failure -> return result
            is EntityMappingResult.Success -> result.value
        }
    val mappedAppointments =
        when (val result = appointments.mapAllEntities { entity -> entity.toDomain() }) {
            is EntityMappingResult.Failure -> return result
            is EntityMappingResult.Success -> result.value
        }
    val mappedPackages =
        when (val result = packages.mapAllEntities { entity -> entity.toDomain() }) {
            is EntityMappingResult.Failure -> return result
            is EntityMappingResult.Success -> result.value
        }
    return EntityMappingResult.Success(
        AccountingRecentOperationContextSnapshot(
            clientsById = mappedClients.immutableIndexBy(Client::id),
            appointmentsById = mappedAppointments.immutableIndexBy(Appointment::id),
            packagesById = mappedPackages.immutableIndexBy(ClientPackage::id),
        ),
    )
}

/** Идентификаторы уникальны и отсортированы по строковому представлению. */
internal fun List<UUID>.isStableUniqueOrder(): Boolean =
    this == distinct().sortedBy { id -> id.toString() }

/**
 * Drops null ids, removes duplicates and sorts by string form, so the result always passes
 * isStableUniqueOrder. For example, [b, null, a, b] becomes [a, b].
 */
internal fun <Value> List<Value>.stableIds(selector: (Value) -> UUID?): List<UUID> {
    return this.mapNotNull(selector).distinct().sortedBy { id ->
        id.toString()
    }
}

private fun <Value> List<Value>.immutableIndexBy(
    selector: (Value) ->
    UUID,
): Map<UUID, Value> {
    // If two values share an id, associateBy keeps the last one.
    val copy =
        associateBy(
            keySelector = selector,
            valueTransform = { value -> value },
        )
    // The fresh LinkedHashMap keeps list order, and writes through the returned view throw
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(LinkedHashMap<UUID, Value>(copy.size).also { it.putAll(copy) })
}
