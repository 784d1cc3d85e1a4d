package app.velvitix.feature.appointments.data

import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot
import java.time.DateTimeException
import java.time.ZoneId

/**
 * Returns the first failure in argument order, so appointments win over services and services over
 * service lines. The lists are bundled only when all three succeed.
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
        // These casts throw if a result is neither Failure nor Success.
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
 * Uses the same first-failure order: primary, then packages, then usages. client, appointment and
 * the zone pass through as given, and a null zone stays null.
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
 * Null when there is no snapshot or schedule, when the schedule is deleted, or when its identifier
 * is not a usable zone ID.
 */
internal fun WorkScheduleSnapshot?.displayZoneIdOrNull(): ZoneId? {
    val schedule = this?.schedule?.takeUnless { it.isDeleted } ?: return null
    return try {
        // ZoneId.of throws DateTimeException for malformed or unknown IDs. That maps to null here
        // instead of propagating.
        ZoneId.of(schedule.timeZoneIdentifier)
    } catch (_: DateTimeException) {
        null
    }
}
