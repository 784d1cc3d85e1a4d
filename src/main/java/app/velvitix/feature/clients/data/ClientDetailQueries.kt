/*
 * Turns a client id into a live stream of detail snapshots, driven by the client's own stream. For
 * each non-null client value, three per-client streams are combined into one snapshot: visible
 * appointments, packages and active package usages. A failure from the client lookup passes
 * straight through, and a missing client yields a successful null. A failure in any side stream
 * replaces the snapshot until all three succeed again, and equal consecutive results are dropped
 * before reaching collectors.
 */
package app.velvitix.feature.clients.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.AppointmentRepository
import app.velvitix.core.data.repository.ClientPackageRepository
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.data.repository.PackageUsageRepository
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest

/**
 * Loads one client with its appointment and package context.
 */
class ClientDetailQueries(
    private val clientRepository: ClientRepository,
    private val appointmentRepository: AppointmentRepository,
    private val clientPackageRepository: ClientPackageRepository,
    private val packageUsageRepository: PackageUsageRepository
) {
    fun observe(
        clientId: UUID
    ): Flow<EntityMappingResult<ClientDetailQuerySnapshot?>> {
        // transformLatest cancels the running combine whenever the client stream emits again, so
        // side lists are always paired with the newest client value rather than a stale one
        // captured in this lambda.
        return clientRepository.observeById(clientId).transformLatest { clientResult ->
            when (clientResult) {
                is EntityMappingResult.Failure -> emit(clientResult)
                is EntityMappingResult.Success -> {
                    val client = clientResult.value
                    // A client that is not found becomes Success(null), which callers must tell
                    // apart from Failure, and no side streams are subscribed in that case.
                    if (client == null) {
                        emit(EntityMappingResult.Success(value = null))
                    } else {
                        // combine emits only after each of the three streams has emitted at least
                        // once, then rebuilds on every later emission from any of them; collect
                        // suspends here until a new client value cancels it.
                        combine(
                            appointmentRepository.observeVisibleForClient(clientId = clientId),
                            clientPackageRepository.observeForClient(clientId = clientId),
                            packageUsageRepository.observeActiveForClient(clientId = clientId)
                        ) { appointmentsResult, packagesResult, usagesResult ->
                            combineSnapshot(
                                client = client,
                                appointments = appointmentsResult,
                                packages = packagesResult,
                                packageUsages = usagesResult
                            )
                        }.collect { snapshotResult -> emit(snapshotResult) }
                    }
                }
            }
        }.distinctUntilChanged()
    }
}

// The first failing result wins; the snapshot is built only when all three succeed.
private fun combineSnapshot(
    client: Client,
    appointments: EntityMappingResult<List<Appointment>>,
    packages: EntityMappingResult<List<ClientPackage>>,
    packageUsages: EntityMappingResult<List<PackageUsage>>
): EntityMappingResult<ClientDetailQuerySnapshot> = when (appointments) {
    is EntityMappingResult.Failure -> appointments
    is EntityMappingResult.Success -> when (packages) {
        is EntityMappingResult.Failure -> packages
        is EntityMappingResult.Success -> when (packageUsages) {
            is EntityMappingResult.Failure -> packageUsages
            is EntityMappingResult.Success -> EntityMappingResult.Success(
                value = ClientDetailQuerySnapshot(
                    client = client,
                    appointments = appointments.value,
                    packages = packages.value,
                    packageUsages = packageUsages.value
                )
            )
        }
    }
}
