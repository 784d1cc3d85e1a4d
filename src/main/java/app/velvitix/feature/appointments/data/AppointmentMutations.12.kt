package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.appointments.domain.AppointmentPackageValidationError
import app.velvitix.feature.appointments.domain.AppointmentSchedulingValidation
import java.util.UUID

internal class AppointmentMutations(
    private val generateAppointmentId: () -> UUID
) : AppointmentSchedulingMutator {
    private suspend fun VelvitixWriteScope.stageSeriesExpansion(
        plan: AppointmentSeriesEditPlan.StartSeries,
        current: Appointment,
        prospective: Appointment,
        submission: AppointmentEditorSubmission
    ): AppointmentSeriesStagingDecision {
        // Duplicate dates collapse and are sorted, so each date is staged once and intervals line
        // up index-for-index with these dates.
        val effectiveStartDates = plan.startDates.distinct().sorted()
        if (effectiveStartDates.isEmpty()) {
            return AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.EmptyAppointmentSeries
            )
        }

        // One date whose interval cannot be built rejects the whole series; no members are staged.
        val candidateIntervals = effectiveStartDates.map { startDate ->
            AppointmentSchedulingValidation.candidateIntervalOrNull(startDate, prospective.durationMinutes)
                ?: return@stageSeriesExpansion invalidSeriesAppointment()
        }
        // The edited appointment's own id is excluded so it is not reported as conflicting with
        // itself.
        val validation = validateSeriesSchedulingWarningsSafely(
            clientId = current.clientId,
            durationMinutes = prospective.durationMinutes,
            startDates = effectiveStartDates,
            candidateIntervals = candidateIntervals,
            skipConflictingDates = plan.skipsConflictingDates,
            excludedAppointmentIds = setOf(current.id),
            warningConfirmation = plan.warningConfirmation
        )
        val scheduledValidation = when (validation) {
            is AppointmentSeriesSchedulingDecision.Rejected ->
                return AppointmentSeriesStagingDecision.Rejected(validation.rejection)
            is AppointmentSeriesSchedulingDecision.Approved -> validation
        }
        // Validation may drop conflicting dates when skipping is allowed, so the approved list can
        // be empty even though the input was not.
        if (scheduledValidation.startDates.isEmpty()) {
            return AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.EmptyAppointmentSeries
            )
        }

        // A planned package id that no longer resolves rejects the series; a null id means no
        // package.
        val clientPackage: ClientPackage? = prospective.plannedPackageId
            ?.let { findClientPackage(it) ?: return@stageSeriesExpansion AppointmentSeriesStagingDecision.Rejected(
                AppointmentMutationRejection.PackageInvalid(
                    AppointmentPackageValidationError.NOT_FOUND
                )
            ) }
        // An existing series id is kept; a new one is generated only when the appointment has
        // none.
        return AppointmentSeriesStagingDecision.Approved(
            seriesId = current.seriesId ?: generateAppointmentId(),
            members = AppointmentSeriesExpansionValues(
                startDates = scheduledValidation.startDates,
                member = AppointmentSeriesMemberValues(
                    clientId = current.clientId,
                    durationMinutes = prospective.durationMinutes,
                    serviceName = prospective.serviceName,
                    priceMinor = prospective.priceMinor,
                    note = prospective.note,
                    serviceLines = submission.serviceLines
                ),
                clientPackage = clientPackage,
                packageZoneId = scheduledValidation.packageZoneId
            )
        )
    }
}
