package app.velvitix.feature.accounting.data

import androidx.room.withTransaction
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.mapAllEntities
import app.velvitix.core.data.mapper.toDomain
import app.velvitix.core.data.repository.readByUuidChunks
import app.velvitix.core.database.VelvitixDatabase
import app.velvitix.core.database.dao.AppointmentDao
import app.velvitix.core.database.dao.ClientDao
import app.velvitix.core.database.dao.ClientPackageDao
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest

class AccountingRecentOperationContextQueries(
    private val database: VelvitixDatabase,
    private val clientDao: ClientDao,
    private val appointmentDao: AppointmentDao,
    private val clientPackageDao: ClientPackageDao,
) : AccountingRecentOperationContextReadSource {
    /**
     * Needed because mapLatest is an experimental coroutines API.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    override fun observe(
        request: AccountingRecentOperationContextRequest,
    ): Flow<EntityMappingResult<AccountingRecentOperationContextSnapshot>> {
        // An empty request never touches the database: it emits a single EMPTY success and
        // completes, so later table changes are not observed.
        if (request.isEmpty) {
            return kotlinx.coroutines.flow.flowOf(
                EntityMappingResult.Success(AccountingRecentOperationContextSnapshot.EMPTY),
            )
        }

        // The strings must match the Room table names. emitInitialState makes the first read
        // happen at once instead of waiting for the first change.
        return database.invalidationTracker
            .createFlow(
                "clients",
                "appointments",
                "client_packages",
                emitInitialState = true,
            )
            .mapLatest {
                // Read all three tables in one transaction so the snapshot is consistent
                val snapshot = database.withTransaction {
                    // Each id list is read through readByUuidChunks with the matching DAO lookup,
                    // so the three lists are queried independently.
                    AccountingRecentOperationContextEntitySnapshot(
                        clients = readByUuidChunks(request.clientIds, clientDao::getByIds),
                        appointments = readByUuidChunks(request.appointmentIds, appointmentDao::getByIds),
                        packages = readByUuidChunks(request.packageIds, clientPackageDao::getByIds),
                    )
                }
                // Mapping runs after the transaction has closed. Because mapLatest is used, a
                // newer invalidation cancels a read or mapping that is still running.
                snapshot.toDomain()
            }
            .distinctUntilChanged()
    }
}

/**
 * Переводит сущности получателей recent operations в domain maps.
 * Первая ошибка маппинга возвращается как есть.
 */
internal fun AccountingRecentOperationContextEntitySnapshot.toDomain(): EntityMappingResult<AccountingRecentOperationContextSnapshot> {
    // Lists are mapped in order: clients, then appointments, then packages. A client failure
    // returns before the appointments are even mapped.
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
    // Each id-keyed map is built by immutableIndexBy.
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
 * Drops null ids, removes duplicates and sorts by the UUID's string text, not by UUID.compareTo.
 * For example, [b, null, a, b] becomes [a, b].
 */
internal fun <Value> List<Value>.stableIds(selector: (Value) -> UUID?): List<UUID> {
    return this.mapNotNull(selector).distinct().sortedBy { id ->
        id.toString()
    }
}

/**
 * With associateBy, a later element with the same key replaces the earlier value. Iteration
 * follows the order in which each key first appears in the list.
 */
private fun <Value> List<Value>.immutableIndexBy(
    selector: (Value) ->
    UUID,
): Map<UUID, Value> {
    val copy =
        associateBy(
            keySelector = selector,
            valueTransform = { value -> value },
        )
    // Copies into a presized LinkedHashMap and wraps it as unmodifiable, so callers cannot change
    // the returned map.
    return Collections.unmodifiableMap(LinkedHashMap<UUID, Value>(copy.size).also { it.putAll(copy) })
}
