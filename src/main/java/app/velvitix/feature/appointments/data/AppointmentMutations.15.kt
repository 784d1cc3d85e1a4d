package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.scheduling.AppointmentSeriesMembership
import app.velvitix.feature.appointments.domain.AppointmentPackageValidationError
import app.velvitix.feature.appointments.domain.AppointmentSchedulingValidation
import app.velvitix.feature.appointments.domain.AppointmentServiceRules
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.util.UUID

/**
 * The id generator is injectable; by default each call gives a random UUID.
 */
class AppointmentMutations(
    private val generateAppointmentId: () -> UUID = { UUID.randomUUID() },
) : AppointmentSchedulingMutator {
    private suspend fun VelvitixWriteScope.saveExtendSeries(
        submission: AppointmentSeriesExtensionSubmission,
        warningConfirmation: SchedulingWarningConfirmation,
    ): VelvitixTransactionDecision<AppointmentSeriesCommit, AppointmentMutationRejection> {
        val appointment = findAppointment(submission.anchorAppointmentId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotFound)
        val seriesId = appointment.seriesId
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotInSeries)
        if (!AppointmentSeriesMembership.isOpen(appointment)) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentNotEditable)
        }
        val client = findClient(appointment.clientId)
            ?: return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientNotFound)
        if (client.isArchived) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.ClientArchived)
        }

        // Only the last open member of a series can be extended.
        val hasFutureOpenFollower = scheduling.getOpenAppointmentsStartingAtOrAfter(appointment.startsAt)
            .any { other ->
                other.id != appointment.id &&
                    other.seriesId == seriesId &&
                    other.startsAt > appointment.startsAt
            }
        // Only open members of the same series starting strictly after the anchor count, and the
        // anchor itself is excluded.
        if (hasFutureOpenFollower) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.AppointmentIsNotTheLastInSeries)
        }

        // Duplicates collapse and sorting makes first() the earliest date, so one comparison
        // checks every date. Example: [Mar 5, Mar 2, Mar 5] becomes [Mar 2, Mar 5].
        val startDates = submission.startDates.distinct().sorted()
        if (startDates.isEmpty() ||
            startDates.size > 99 ||
            startDates.first() <= appointment.startsAt ||
            startDates.first() <= now
        ) {
            // An empty list, more than 99 dates, or an earliest date not strictly after both the
            // anchor's start and now all end in this same rejection.
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.EmptyAppointmentSeries)
        }
        val candidateIntervals = buildList(startDates.size) {
            startDates.forEach { startDate ->
                val interval = AppointmentSchedulingValidation.candidateIntervalOrNull(
                    startsAt = startDate,
                    durationMinutes = appointment.durationMinutes,
                ) ?: return invalidAppointment()
                add(interval)
            }
        }

        // New members reuse the anchor's current service lines, each given a fresh id from
        // generateAppointmentId.
        val serviceLineDrafts = AppointmentServiceRules.lineDrafts(
            appointment = appointment,
            existingLines = getAppointmentServiceLines(appointment.id),
            generateId = { generateAppointmentId() },
        )
        // This local shadows the scope's scheduling from here on; the follower check above still
        // uses the scope's.
        val scheduling = validateSeriesSchedulingWarningsSafely(
            clientId = appointment.clientId,
            durationMinutes = appointment.durationMinutes,
            startDates = startDates,
            candidateIntervals = candidateIntervals,
            skipConflictingDates = submission.skipsConflictingDates,
            warningConfirmation = warningConfirmation,
        )
        val approved = when (scheduling) {
            is AppointmentSeriesSchedulingDecision.Approved -> scheduling
            is AppointmentSeriesSchedulingDecision.Rejected -> {
                return VelvitixTransactionDecision.Rollback(scheduling.rejection)
            }
        }
        // Skipping conflicting dates can leave no dates approved, which is rejected like an empty
        // request.
        if (approved.startDates.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(AppointmentMutationRejection.EmptyAppointmentSeries)
        }
        // The package is looked up only when the anchor plans one; a planned package that no
        // longer exists rolls back.
        val linkedPackage = appointment.plannedPackageId?.let { packageId ->
            findClientPackage(packageId)
                ?: return VelvitixTransactionDecision.Rollback(
                    AppointmentMutationRejection.PackageInvalid(AppointmentPackageValidationError.NOT_FOUND),
                )
        }
        val values = AppointmentSeriesMemberValues(
            clientId = appointment.clientId,
            durationMinutes = appointment.durationMinutes,
            serviceTitle = AppointmentServiceRules.appointmentServiceName(serviceLineDrafts),
            priceMinor = appointment.priceMinor,
            note = appointment.note,
            serviceLineDrafts = serviceLineDrafts,
        )
        return when (
            val insert = insertSeriesMembers(
                scope = this,
                seriesId = seriesId,
                values = values,
                requestedStartDates = approved.startDates,
                plan = linkedPackage,
                timeZone = approved.packageZoneId,
            )
        ) {
            is AppointmentSeriesInsertResult.Inserted -> VelvitixTransactionDecision.Commit(
                AppointmentSeriesCommit(
                    appointments = insert.appointments,
                    serviceLines = insert.serviceLines,
                    seriesId = seriesId,
                ),
            )
            is AppointmentSeriesInsertResult.Rejected -> VelvitixTransactionDecision.Rollback(insert.rejection)
        }
    }

    private suspend fun VelvitixWriteScope.futureOpenFollowingMembers(
        appointment: Appointment,
    ): List<Appointment> = AppointmentSeriesMembership.futureOpenFollowingMembers(
        appointment = appointment,
        futureMembers = scheduling.getOpenAppointmentsStartingAtOrAfter(now),
        now = now,
    )

}
