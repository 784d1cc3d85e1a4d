package app.velvitix.feature.appointments.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.AppointmentRepository
import app.velvitix.core.data.repository.AppointmentServiceLineRepository
import app.velvitix.core.data.repository.ClientPackageRepository
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.data.repository.PackageUsageRepository
import app.velvitix.core.data.repository.ServiceRepository
import app.velvitix.core.data.repository.WorkScheduleSnapshotRepository
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Builds the editor's data snapshot from repository flows, for either a new appointment or an
 * existing one.
 */
class AppointmentEditorQueries(
    private val clientRepository: ClientRepository,
    private val appointmentRepository: AppointmentRepository,
    private val serviceRepository: ServiceRepository,
    private val appointmentServiceLineRepository: AppointmentServiceLineRepository,
    private val clientPackageRepository: ClientPackageRepository,
    private val packageUsageRepository: PackageUsageRepository,
    // Without a schedule source, the editor sees no active snapshot.
    private val workScheduleSnapshotRepository: WorkScheduleSnapshotRepository =
        WorkScheduleSnapshotRepository { flowOf(EntityMappingResult.Success(null)) }
) : AppointmentEditorContextSource {
    override fun observe(
        request: AppointmentEditorRequest
    ): Flow<EntityMappingResult<AppointmentEditorQuerySnapshot>> {
        // Both request kinds end in distinctUntilChanged, so equal consecutive snapshots are
        // emitted once.
        return when (request) {
            is AppointmentEditorRequest.CreateForClient ->
                clientRepository.observeById(request.clientId).flatMapLatest { result ->
                    when (result) {
                        is EntityMappingResult.Failure -> flowOf(result)
                        is EntityMappingResult.Success -> {
                            val client = result.value
                            // A missing client yields Success(null), not a Failure.
                            if (client == null) {
                                flowOf(EntityMappingResult.Success(null))
                            } else {
                                observeContext(client = client, appointment = null)
                            }
                        }
                    }
                }

            is AppointmentEditorRequest.Edit ->
                appointmentRepository.observeById(request.appointmentId).flatMapLatest { result ->
                    when (result) {
                        is EntityMappingResult.Failure -> flowOf(result)
                        is EntityMappingResult.Success -> {
                            val appointment = result.value
                            // A missing appointment yields Success(null), so callers can tell "not
                            // found" from a mapping error.
                            if (appointment == null) {
                                flowOf(EntityMappingResult.Success(null))
                            } else {
                                // flatMapLatest drops the previous client subscription whenever
                                // the appointment re-emits, so a changed clientId switches to the
                                // new client.
                                clientRepository.observeById(appointment.clientId).flatMapLatest {
                                    clientResult ->
                                    when (clientResult) {
                                        is EntityMappingResult.Failure -> flowOf(clientResult)
                                        is EntityMappingResult.Success -> {
                                            val client = clientResult.value
                                            if (client == null) {
                                                flowOf(EntityMappingResult.Success(null))
                                            } else {
                                                observeContext(
                                                    client = client,
                                                    appointment = appointment
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        }.distinctUntilChanged()
    }

    private fun observeContext(
        client: Client,
        appointment: Appointment?
    ): Flow<EntityMappingResult<AppointmentEditorQuerySnapshot>> {
        // Editing shows the appointment's own lines; creating shows every line visible for the
        // client.
        val linesFlow =
            appointment?.let { appointmentServiceLineRepository.observeForAppointment(it.id) }
                ?: appointmentServiceLineRepository.observeVisibleForClient(client.id)
        val everyAppointmentFlow = appointmentRepository.observeVisibleForClient(client.id)
        val servicesFlow = serviceRepository.observeActive()
        // Appointments, services and lines are merged first; that result then joins packages,
        // usages and the display zone.
        val primaryFlow =
            combine(everyAppointmentFlow, servicesFlow, linesFlow) {
                everyAppointmentResult,
                servicesResult,
                linesResult ->
                combinePrimary(
                    everyAppointment = everyAppointmentResult,
                    services = servicesResult,
                    lines = linesResult
                )
            }
        // A schedule failure maps to a null zone rather than failing the whole snapshot.
        val displayZoneFlow =
            workScheduleSnapshotRepository
                .observeActiveSnapshot()
                .map { result ->
                    when (result) {
                        is EntityMappingResult.Failure -> null
                        is EntityMappingResult.Success ->
                            result.value.displayZoneIdOrNull()
                    }
                }
                .catch { error ->
                    if (error is CancellationException) {
                        // Without this rethrow, the catch below would turn coroutine cancellation
                        // into a null emission instead of stopping the flow.
                        throw error
                    }
                    // Schedule errors only lose the display zone; the editor snapshot still emits,
                    // with a null zone.
                    emit(null)
                }
                .distinctUntilChanged()
        // combine waits until each of the four sources has emitted once, so a source that never
        // emits holds back every snapshot.
        return combine(
            primaryFlow,
            clientPackageRepository.observeForClient(client.id),
            packageUsageRepository.observeActiveForClient(client.id),
            displayZoneFlow
        ) { primaryResult, packagesResult, usagesResult, displayZoneId ->
            combineSnapshot(
                client = client,
                appointment = appointment,
                primaryResult = primaryResult,
                packagesResult = packagesResult,
                usagesResult = usagesResult,
                displayZoneId = displayZoneId
            )
        }
    }
}
