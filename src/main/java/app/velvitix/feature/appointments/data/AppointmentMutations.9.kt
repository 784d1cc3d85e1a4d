package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.SchedulingBlockerSource
import app.velvitix.core.domain.scheduling.SchedulingConflict
import app.velvitix.core.domain.scheduling.SchedulingConflictDetector
import app.velvitix.core.domain.scheduling.SchedulingConflictSource
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentSchedulingPackageRules
import app.velvitix.feature.scheduling.data.ActiveWorkScheduleRead
import app.velvitix.feature.scheduling.data.getSchedulingBlockersOverlapping
import app.velvitix.feature.scheduling.data.readActiveWorkSchedule
import app.velvitix.feature.scheduling.domain.SchedulingMutationIntentFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import app.velvitix.feature.scheduling.domain.SchedulingWarningPolicy
import java.util.UUID

/**
 * Each validation step returns a rejection, or null when the submission passes that step.
 */
class AppointmentMutations : AppointmentSchedulingMutator {
    private suspend fun validateLineReferences(
        scope: VelvitixWriteScope,
        submission: AppointmentEditorSubmission,
        existingLineIds: Set<UUID>,
    ): AppointmentMutationRejection? {
        // Shared across all lines, so a service id repeated on several lines is validated only
        // once.
        val seenServiceIds = mutableSetOf<UUID>()
        submission.serviceLines.forEach { line ->
            val serviceId = line.serviceId
            // The add call comes before the lookup, so each distinct service id is looked up at
            // most once and repeats skip it. Lines with no service id are never checked.
            if (
                serviceId != null &&
                seenServiceIds.add(serviceId) &&
                scope.findService(serviceId) == null
            ) {
                return AppointmentMutationRejection.ServiceOriginNotFound(serviceId)
            }
            // An id already on this appointment is fine; a new id that the store already holds
            // elsewhere is rejected.
            if (line.id !in existingLineIds && scope.findAppointmentServiceLine(line.id) != null) {
                return AppointmentMutationRejection.ServiceLineIdConflict(line.id)
            }
        }
        return null
    }

    private suspend fun validatePackage(
        scope: VelvitixWriteScope,
        prospective: Appointment,
        currentPlannedPackageId: UUID?,
        linkedUsage: PackageUsage?,
        isCreate: Boolean,
    ): AppointmentMutationRejection.PackageInvalid? {
        // A linked usage's package takes precedence over the planned one. If both are null, no
        // package is loaded and the active usages list is empty.
        val packageId = linkedUsage?.packageId ?: prospective.plannedPackageId
        val error = AppointmentSchedulingPackageRules.validate(
            appointmentId = prospective.id,
            appointmentClientId = prospective.clientId,
            appointmentStartsAt = prospective.startsAt,
            currentPlannedPackageId = currentPlannedPackageId,
            plannedPackageId = prospective.plannedPackageId,
            plannedPackage = packageId?.let { scope.findClientPackage(it) },
            activeUsages = packageId?.let { scope.getActivePackageUsages(it) }.orEmpty(),
            linkedUsage = linkedUsage,
            isCreate = isCreate,
            now = scope.now,
            zoneId = scope.zoneId,
        )
        // No validation error means no rejection.
        return error?.let(AppointmentMutationRejection::PackageInvalid)
    }

    private suspend fun validateSchedulingWarnings(
        scope: VelvitixWriteScope,
        prospective: Appointment,
        candidate: InstantInterval,
        confirmation: SchedulingWarningConfirmation,
    ): AppointmentMutationRejection? {
        // The appointment's own blocker never conflicts with itself.
        val otherBlockers = scope.getSchedulingBlockersOverlapping(candidate).filterNot {
            // Copied to a local so the smart cast to the Appointment source applies.
            val source = it.source
            source is SchedulingBlockerSource.Appointment && source.id == prospective.id
        }
        val blockerConflicts = SchedulingConflictDetector.blockerConflicts(
            draftIntervals = listOf(candidate),
            blockers = otherBlockers,
        )
        // An unreadable stored schedule rejects the save outright. A missing schedule gives no
        // working-hours warnings and falls back to the scope's zone for display.
        val scheduleContext = when (val schedule = scope.scheduling.readActiveWorkSchedule()) {
            ActiveWorkScheduleRead.Unconfigured -> AppointmentWarningScheduleContext(
                warnings = emptyList(),
                displayZoneId = scope.zoneId,
            )

            is ActiveWorkScheduleRead.Invalid -> return AppointmentMutationRejection.InvalidPersistedSchedule

            is ActiveWorkScheduleRead.Configured -> AppointmentWarningScheduleContext(
                warnings = SchedulingConflictDetector.outsideWorkingHours(
                    candidate,
                    schedule.resolver,
                    schedule.zoneId,
                    false,
                ).map { SchedulingConflict(SchedulingConflictSource.OutsideWorkingHours, it) },
                displayZoneId = schedule.zoneId,
            )
        }
        val evaluation = SchedulingWarningPolicy.evaluate(
            intent = SchedulingMutationIntentFingerprint.SaveAppointment(
                appointmentId = prospective.id,
                startsAt = prospective.startsAt,
                durationMinutes = prospective.durationMinutes,
            ),
            warnings = scheduleContext.warnings + blockerConflicts,
            confirmation = confirmation,
        )
        // Any evaluation other than RequiresConfirmation lets the save proceed.
        val required = evaluation as? SchedulingWarningEvaluation.RequiresConfirmation
            ?: return null
        val current = required.currentWarnings
        return AppointmentMutationRejection.WarningConfirmationRequired(
            evaluation = required,
            warnings = scope.schedulingWarningDetails(current),
            displayZoneId = scheduleContext.displayZoneId,
        )
    }
}
