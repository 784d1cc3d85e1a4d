/*
 * Watches one client and turns its accounting data into a stream of snapshots. The stream starts
 * from the client record. Once the client resolves, it switches to a combined view of five
 * repository streams, and combineSnapshot folds their results into one
 * ClientAccountingQuerySnapshot or the first failure. The two package-usage streams are only
 * subscribed when both a fixed appointment id and a PackageUsageRepository are present. The outer
 * distinctUntilChanged drops a result equal to the previous one.
 */
package app.velvitix.feature.accounting.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.AppointmentRepository
import app.velvitix.core.data.repository.ClientPackageRepository
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.data.repository.PackageUsageRepository
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import java.util.UUID

/** Observes the accounting query snapshot for one client. */
class ClientAccountingQueries(
    private val clientRepository: ClientRepository,
    private val appointmentRepository: AppointmentRepository,
    private val clientPackageRepository: ClientPackageRepository,
    private val packageUsageRepository: PackageUsageRepository? = null
) {

    /**
     * Each new client emission cancels the previous combined subscription through flatMapLatest. A
     * client Failure is passed through unchanged, and no other repository is observed while it
     * stands.
     */
    fun observe(
        clientId: UUID,
        historicalAppointmentId: UUID? = null,
        fixedAppointmentId: UUID? = null
    ): Flow<EntityMappingResult<ClientAccountingQuerySnapshot?>> =
        clientRepository.observeById(clientId).flatMapLatest { clientResult ->
            when (clientResult) {
                is EntityMappingResult.Failure -> flowOf(clientResult)
                is EntityMappingResult.Success -> {
                    // A missing client yields Success(null) instead of a failure, and none of the
                    // five dependent streams is subscribed in that case.
                    val client = clientResult.value ?: return@flatMapLatest flowOf(
                        EntityMappingResult.Success(null)
                    )
                    // combine emits only after every one of the five sources has emitted once.
                    // After that, it re-emits whenever any source changes, so one slow source
                    // delays the first snapshot.
                    combine(
                        appointmentRepository.observeVisibleForClient(clientId),
                        clientPackageRepository.observeForClient(clientId),
                        historicalAppointmentId?.let { appointmentId ->
                            appointmentRepository.observeById(appointmentId)
                        } ?: flowOf(EntityMappingResult.Success(null)),
                        if (fixedAppointmentId != null && packageUsageRepository != null) {
                            // This watches active usages for the whole client, not just the fixed
                            // appointment. It is still subscribed only when fixedAppointmentId is
                            // given.
                            packageUsageRepository.observeActiveForClient(clientId)
                        } else {
                            // A constant empty Success lets combine proceed without waiting on a
                            // usage source that is not used.
                            flowOf(EntityMappingResult.Success(emptyList()))
                        },
                        if (fixedAppointmentId != null && packageUsageRepository != null) {
                            // Usages are scoped to the fixed appointment itself, which feeds
                            // appointmentPackageUsages.
                            packageUsageRepository.observeActiveForAppointment(fixedAppointmentId)
                        } else {
                            // The same constant empty Success is used as for the client-wide
                            // usages, so both lists are empty together.
                            flowOf(EntityMappingResult.Success(emptyList()))
                        }
                    ) { appointments, packages, historicalAppointment, packageUsages, appointmentPackageUsages ->
                        combineSnapshot(
                            client = client,
                            appointments = appointments,
                            packages = packages,
                            historicalAppointmentId = historicalAppointmentId,
                            historicalAppointment = historicalAppointment,
                            packageUsages = packageUsages,
                            appointmentPackageUsages = appointmentPackageUsages,
                            fixedAppointmentUsageScopeId = fixedAppointmentId.takeIf {
                                // The scope id is null whenever the repository is absent, even if
                                // fixedAppointmentId was passed. For example, with id X and no
                                // repository, the scope is null and both usage lists are empty.
                                packageUsageRepository != null
                            }
                        )
                    }
                }
            }
        }.distinctUntilChanged()
}

/**
 * Results are checked in a fixed order: appointments, packages, historical appointment, client
 * usages, appointment usages. The first Failure is returned as is. For example, if packages and
 * usages both fail, the packages failure wins.
 */
private fun combineSnapshot(
    client: Client,
    appointments: EntityMappingResult<List<Appointment>>,
    packages: EntityMappingResult<List<ClientPackage>>,
    historicalAppointmentId: UUID?,
    historicalAppointment: EntityMappingResult<Appointment?>,
    packageUsages: EntityMappingResult<List<PackageUsage>>,
    appointmentPackageUsages: EntityMappingResult<List<PackageUsage>>,
    fixedAppointmentUsageScopeId: UUID?
): EntityMappingResult<ClientAccountingQuerySnapshot> = when (appointments) {
    is EntityMappingResult.Failure -> appointments
    is EntityMappingResult.Success -> when (packages) {
        is EntityMappingResult.Failure -> packages
        is EntityMappingResult.Success -> when (historicalAppointment) {
            is EntityMappingResult.Failure -> historicalAppointment
            is EntityMappingResult.Success -> when (packageUsages) {
                is EntityMappingResult.Failure -> packageUsages
                is EntityMappingResult.Success -> when (appointmentPackageUsages) {
                    is EntityMappingResult.Failure -> appointmentPackageUsages
                    is EntityMappingResult.Success -> EntityMappingResult.Success(
                        ClientAccountingQuerySnapshot(
                            client = client,
                            appointments = appointments.value,
                            packages = packages.value,
                            historicalAppointmentId = historicalAppointmentId,
                            historicalAppointment = historicalAppointment.value,
                            packageUsages = packageUsages.value,
                            appointmentPackageUsages = appointmentPackageUsages.value,
                            fixedAppointmentUsageScopeId = fixedAppointmentUsageScopeId
                        )
                    )
                }
            }
        }
    }
}
