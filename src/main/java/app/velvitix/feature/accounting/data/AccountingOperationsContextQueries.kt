/*
 * Watches the clients, appointments and client packages tables and emits a mapped snapshot of the
 * requested rows whenever any of them changes. Each invalidation reads all three id lists inside
 * one Room transaction, then converts the rows to domain models on the computation dispatcher. The
 * result is either the first mapping failure or a success holding three read-only maps keyed by
 * id, and results equal to the previous one are not emitted again.
 */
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
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

/**
 * The dispatcher is used only for mapping; reads run through the database.
 */
internal class AccountingOperationsContextQueries(
    private val database: VelvitixDatabase,
    private val clientDao: ClientDao,
    private val appointmentDao: AppointmentDao,
    private val clientPackageDao: ClientPackageDao,
    private val computationDispatcher: CoroutineDispatcher
) : AccountingOperationsContextReadSource {

    override fun observe(
        request: AccountingOperationsContextRequest
    ): Flow<EntityMappingResult<AccountingOperationsContextSnapshot>> {
        // An empty request skips the invalidation tracker and the database entirely and emits the
        // EMPTY snapshot once.
        if (request.isEmpty) {
            return flowOf(
                EntityMappingResult.Success(AccountingOperationsContextSnapshot.EMPTY)
            )
        }

        // With emitInitialState the flow emits when collection starts, so the first snapshot is
        // read without waiting for a table change.
        return database.invalidationTracker
            .createFlow(
                "clients",
                "appointments",
                "client_packages",
                emitInitialState = true
            )
            .mapLatest {
                // One transaction keeps the three lists consistent with each other if a write
                // lands between the reads.
                val entitySnapshot = database.withTransaction {
                    AccountingOperationsContextEntitySnapshot(
                        readByUuidChunks(request.clientIds, clientDao::getByIds),
                        readByUuidChunks(request.appointmentIds, appointmentDao::getByIds),
                        readByUuidChunks(request.packageIds, clientPackageDao::getByIds)
                    )
                }
                withContext(computationDispatcher) {
                    // The checkpoint checks this coroutine's context, so when mapLatest cancels a
                    // stale mapping after a newer invalidation, ensureActive throws and the stale
                    // work stops early.
                    val context = currentCoroutineContext()
                    entitySnapshot.toDomain(context::ensureActive)
                }
            }
            .distinctUntilChanged()
    }
}

/** Maps the entity rows to domain models, stopping at the first mapping failure. */
internal fun AccountingOperationsContextEntitySnapshot.toDomain(
    cancellationCheckpoint: () -> Unit,
): EntityMappingResult<AccountingOperationsContextSnapshot> {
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
 * associateBy keeps the last element for each id, so two rows sharing an id become one entry
 * holding the later row; the unmodifiable wrapper rejects writes from consumers.
 */
private fun <Value : Any> List<Value>.immutableIndexBy(selector: (Value) -> UUID): Map<UUID, Value> =
    Collections.unmodifiableMap(associateBy(selector))
