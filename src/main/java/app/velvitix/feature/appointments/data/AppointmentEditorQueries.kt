/*
 * Builds the appointment editor's live data by resolving the request to a client, plus the
 * appointment in edit mode, and combining repository flows into one snapshot. observe picks the
 * root flow and switches with flatMapLatest whenever the client or appointment re-emits, so stale
 * inner flows are cancelled. observeContext joins the appointment, service and line flows through
 * combinePrimary, then joins that with packages, usages and the schedule time zone through
 * combineSnapshot. The first failure found is passed on unchanged, a missing client or appointment
 * becomes Success(null), and schedule problems only blank the time zone.
 */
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
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import java.time.DateTimeException
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Checks failures in argument order, so if both services and serviceLines fail, the caller sees
 * the services failure.
 */
internal fun combinePrimary(
    appointments: EntityMappingResult<List<Appointment>>,
    services: EntityMappingResult<List<Service>>,
    serviceLines: EntityMappingResult<List<AppointmentServiceLine>>,
): EntityMappingResult<AppointmentEditorPrimarySnapshot> = when {
    appointments is EntityMappingResult.Failure -> appointments
    services is EntityMappingResult.Failure -> services
    serviceLines is EntityMappingResult.Failure -> serviceLines
    else -> {
        // After the failure checks only Success is left, as observe's exhaustive when treats
        // Success and Failure as the only cases; the casts let the values be read.
        appointments as EntityMappingResult.Success
        services as EntityMappingResult.Success
        serviceLines as EntityMappingResult.Success
        EntityMappingResult.Success(
            AppointmentEditorPrimarySnapshot(
                appointments = appointments.value,
                services = services.value,
                serviceLines = serviceLines.value,
            ),
        )
    }
}

/**
 * Primary failures win over package failures, which win over usage failures; scheduleZoneId cannot
 * fail and is passed through as given, including null.
 */
internal fun combineSnapshot(
    client: Client,
    appointment: Appointment?,
    primary: EntityMappingResult<AppointmentEditorPrimarySnapshot>,
    packages: EntityMappingResult<List<ClientPackage>>,
    packageUsages: EntityMappingResult<List<PackageUsage>>,
    scheduleZoneId: ZoneId?,
): EntityMappingResult<AppointmentEditorQuerySnapshot> = when {
    primary is EntityMappingResult.Failure -> primary
    packages is EntityMappingResult.Failure -> packages
    packageUsages is EntityMappingResult.Failure -> packageUsages
    else -> {
        primary as EntityMappingResult.Success
        packages as EntityMappingResult.Success
        packageUsages as EntityMappingResult.Success
        EntityMappingResult.Success(
            AppointmentEditorQuerySnapshot(
                client = client,
                appointment = appointment,
                appointments = primary.value.appointments,
                services = primary.value.services,
                serviceLines = primary.value.serviceLines,
                clientPackages = packages.value,
                packageUsages = packageUsages.value,
                scheduleZoneId = scheduleZoneId,
            ),
        )
    }
}

/**
 * Returns null for a null snapshot, a null schedule or a deleted one, and also when the stored
 * identifier is not a valid zone, because ZoneId.of throws DateTimeException for it. For example,
 * an identifier of Europe/Paris yields that zone, while a misspelled one yields null instead of
 * failing the flow.
 */
internal fun WorkScheduleSnapshot?.displayZoneIdOrNull(): ZoneId? {
    val schedule = this?.schedule?.takeUnless { it.isDeleted } ?: return null
    return try {
        ZoneId.of(schedule.timeZoneIdentifier)
    } catch (_: DateTimeException) {
        null
    }
}

/**
 * Its only fields are the repositories, so each observe call builds fresh flows.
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
        object : WorkScheduleSnapshotRepository {
            /**
             * A single Success(null) emission is enough for combine, which keeps the last value,
             * and displayZoneIdOrNull turns it into a null zone.
             */
            override fun observeActiveSnapshot() = flowOf(EntityMappingResult.Success(null))
        }
) : AppointmentEditorContextSource {
    override fun observe(
        request: AppointmentEditorRequest
    ): Flow<EntityMappingResult<AppointmentEditorQuerySnapshot?>> {
        // Both branches feed the distinctUntilChanged applied to the whole when, which drops
        // consecutive results that compare equal.
        return when (request) {
            is AppointmentEditorRequest.CreateForClient ->
                clientRepository.observeById(request.clientId).flatMapLatest { result ->
                    when (result) {
                        is EntityMappingResult.Failure -> flowOf(result)
                        is EntityMappingResult.Success -> {
                            val client = result.value
                            // A missing client ends create mode with Success(null) rather than a
                            // failure.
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
                            if (appointment == null) {
                                flowOf(EntityMappingResult.Success(null))
                            } else {
                                // The client comes from the appointment's clientId inside the
                                // appointment's flatMapLatest, so each new appointment emission
                                // cancels the previous client and context flows and restarts them.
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
        // In edit mode only this appointment's lines are watched; in create mode there is no
        // appointment, so the client's visible lines are used.
        val linesFlow =
            appointment?.let { appointmentServiceLineRepository.observeForAppointment(it.id) }
                ?: appointmentServiceLineRepository.observeVisibleForClient(client.id)
        val everyAppointmentFlow = appointmentRepository.observeVisibleForClient(client.id)
        val servicesFlow = serviceRepository.observeActive()
        // combine waits until every source has emitted once, then recomputes on any change.
        val primaryFlow =
            combine(everyAppointmentFlow, servicesFlow, linesFlow) {
                everyAppointmentResult,
                servicesResult,
                linesResult ->
                combinePrimary(
                    appointments = everyAppointmentResult,
                    services = servicesResult,
                    serviceLines = linesResult
                )
            }
        // A mapping Failure becomes a null zone, and any exception thrown upstream is replaced by
        // one null emission.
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
                        // Cancellation is rethrown so that stopping collection is not turned into
                        // a null emission.
                        throw error
                    }
                    emit(null)
                }
                .distinctUntilChanged()
        // The zone is nullable and never a failure, so only the three result flows can make the
        // snapshot fail.
        return combine(
            primaryFlow,
            clientPackageRepository.observeForClient(client.id),
            packageUsageRepository.observeActiveForClient(client.id),
            displayZoneFlow
        ) { primaryResult, packagesResult, usagesResult, displayZoneId ->
            combineSnapshot(
                client = client,
                appointment = appointment,
                primary = primaryResult,
                packages = packagesResult,
                packageUsages = usagesResult,
                scheduleZoneId = displayZoneId
            )
        }
    }
}
