/*
 * Builds a live view of one client package together with its owning client, the package's usage
 * history and the client's visible appointments. observe watches the package, then switches to
 * watching its client, then combines the usage and appointment streams into a single snapshot. At
 * each stage a Failure is passed on unchanged, and a missing record or a record whose id does not
 * match yields Success(null). distinctUntilChanged drops consecutive results that are structurally
 * equal, which works because the snapshot is a data class.
 */
package app.velvitix.feature.packages.data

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
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class ClientPackageQueries(
    private val clientPackageRepository: ClientPackageRepository,
    private val clientRepository: ClientRepository,
    private val packageUsageRepository: PackageUsageRepository,
    private val appointmentRepository: AppointmentRepository
) {
    /**
     * Each new package emission cancels the earlier client, usage and appointment subscriptions
     * through flatMapLatest, so the downstream context always belongs to the latest package value.
     */
    fun observe(
        packageId: UUID
    ): Flow<EntityMappingResult<ClientPackageQuerySnapshot?>> = clientPackageRepository
        .observeById(packageId)
        .flatMapLatest { packageResult ->
            when (packageResult) {
                is EntityMappingResult.Failure -> flowOf(packageResult)
                is EntityMappingResult.Success -> {
                    // A package whose id does not match the requested one is treated as missing.
                    val clientPackage = packageResult.value?.takeIf { it.id == packageId }
                    if (clientPackage == null) {
                        flowOf(EntityMappingResult.Success(null))
                    } else {
                        observePackageContext(clientPackage)
                    }
                }
            }
        }
        .distinctUntilChanged()

    /**
     * Runs for a package that has already been confirmed to exist, keyed by its clientId.
     */
    private fun observePackageContext(
        clientPackage: ClientPackage
    ): Flow<EntityMappingResult<ClientPackageQuerySnapshot?>> = clientRepository
        .observeById(clientPackage.clientId)
        .flatMapLatest { clientResult ->
            when (clientResult) {
                is EntityMappingResult.Failure -> flowOf(clientResult)
                is EntityMappingResult.Success -> {
                    // Applies the same id check as for the package, so a mismatched client also
                    // yields Success(null) and no snapshot.
                    val client = clientResult.value?.takeIf { it.id == clientPackage.clientId }
                    if (client == null) {
                        flowOf(EntityMappingResult.Success(null))
                    } else {
                        // combine emits nothing until both the usage stream and the appointment
                        // stream have emitted once, and after that it emits again whenever either
                        // stream changes.
                        combine(
                            packageUsageRepository.observeHistoryForPackage(clientPackage.id),
                            appointmentRepository.observeVisibleForClient(client.id)
                        ) { usages, appointments ->
                            combineSnapshot(clientPackage, client, usages, appointments)
                        }
                    }
                }
            }
        }
}

/**
 * The usage result is checked first, so when both inputs fail the usage Failure is the one
 * returned.
 */
private fun combineSnapshot(
    clientPackage: ClientPackage,
    client: Client,
    packageUsages: EntityMappingResult<List<PackageUsage>>,
    appointments: EntityMappingResult<List<Appointment>>
): EntityMappingResult<ClientPackageQuerySnapshot?> = when (packageUsages) {
    is EntityMappingResult.Failure -> packageUsages
    is EntityMappingResult.Success -> when (appointments) {
        is EntityMappingResult.Failure -> appointments
        is EntityMappingResult.Success -> EntityMappingResult.Success(
            ClientPackageQuerySnapshot(
            clientPackage = clientPackage,
            client = client,
            packageUsages = packageUsages.value,
            appointments = appointments.value
        )
        )
    }
}
