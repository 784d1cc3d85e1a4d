package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionDecision
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.feature.appointments.domain.AppointmentPackageValidationError
import app.velvitix.feature.appointments.domain.AppointmentSchedulingValidation
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.time.Instant
import java.util.UUID

/**
 * generateAppointmentId also supplies the shared series id.
 */
class AppointmentMutations(
    private val generateAppointmentId: () -> UUID,
) : AppointmentSchedulingMutator {
    /**
     * Checks run in order and the first failure returns a Rollback, so nothing is inserted unless
     * every check and the insert succeed.
     */
    private suspend fun VelvitixWriteScope.saveCreateSeries(
        submission: AppointmentSeriesSubmission,
        warningConfirmation: SchedulingWarningConfirmation?,
    ): VelvitixTransactionDecision<AppointmentSeriesCommit, AppointmentMutationRejection> {
        // Duplicate start dates collapse into one and the rest are put in time order, so [10:00,
        // 09:00, 10:00] becomes [09:00, 10:00].
        val startDates = submission.startDates.distinct().sorted()
        // An empty request is rejected before any client or package lookup.
        if (startDates.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(
                rejection = AppointmentMutationRejection.EmptyAppointmentSeries,
            )
        }
        // A single date without a valid interval rejects the whole series, because the return
        // exits this method from inside the map lambda.
        val intervals = startDates.map { startAt ->
            AppointmentSchedulingValidation.candidateIntervalOrNull(
                startAt = startAt,
                durationMinutes = submission.durationMinutes,
            ) ?: return invalidAppointment()
        }

        val client = findClient(submission.clientId)
            ?: return VelvitixTransactionDecision.Rollback(
                rejection = AppointmentMutationRejection.ClientNotFound,
            )
        // An archived client cannot be given new appointments, even though the lookup found it.
        if (client.isArchived) {
            return VelvitixTransactionDecision.Rollback(
                rejection = AppointmentMutationRejection.ClientArchived,
            )
        }

        validateSeriesLineReferences(submission)?.let { rejection ->
            return VelvitixTransactionDecision.Rollback(rejection)
        }

        val staging = validateSeriesSchedulingWarningsSafely(
            clientId = submission.clientId,
            durationMinutes = submission.durationMinutes,
            startDates = startDates,
            intervals = intervals,
            skipExactCalendarConflictsOnce = submission.skipsConflictingDates,
            scheduleWarningConfirmation = warningConfirmation,
        )
        val approved = when (staging) {
            is AppointmentSeriesSchedulingDecision.Rejected ->
                return VelvitixTransactionDecision.Rollback(staging.rejection)
            is AppointmentSeriesSchedulingDecision.Approved -> staging
        }
        // Staging can drop dates, for example when conflicting dates are skipped, so a non-empty
        // request can still end with nothing to insert.
        val acceptedDates = approved.startDates
        if (acceptedDates.isEmpty()) {
            return VelvitixTransactionDecision.Rollback(
                rejection = AppointmentMutationRejection.EmptyAppointmentSeries,
            )
        }

        // When no package is planned, clientPackage stays null. A planned id that cannot be found
        // rejects the series as NOT_FOUND.
        val clientPackage = submission.plannedPackageId?.let { packageId ->
            findClientPackage(packageId)
                ?: return VelvitixTransactionDecision.Rollback(
                    rejection = AppointmentMutationRejection.PackageInvalid(
                        error = AppointmentPackageValidationError.NOT_FOUND,
                    ),
                )
        }
        // Only a series of two or more appointments gets a shared series id.
        val seriesId =
            if (acceptedDates.size >= 2) generateAppointmentId() else null
        val values = AppointmentSeriesMemberValues(
            clientId = submission.clientId,
            durationMinutes = submission.durationMinutes,
            serviceName = submission.serviceName,
            priceMinor = submission.priceMinor,
            note = submission.note,
            serviceLines = submission.serviceLines,
        )
        // Only the dates kept by staging are inserted, with the package zone that staging
        // approved.
        return when (
            val inserted = insertSeriesMembers(
                seriesId = seriesId,
                values = values,
                startDates = acceptedDates,
                plannedPackage = clientPackage,
                packageReservationZoneId = approved.packageZoneId,
            )
        ) {
            is AppointmentSeriesInsertResult.Rejected ->
                VelvitixTransactionDecision.Rollback(inserted.rejection)
            is AppointmentSeriesInsertResult.Inserted -> VelvitixTransactionDecision.Commit(
                value = AppointmentSeriesCommit(
                    appointments = inserted.appointments,
                    serviceLines = inserted.serviceLines,
                    seriesId = seriesId,
                ),
            )
        }
    }

    companion object {
        /**
         * A null series id leaves the appointment's current series id unchanged rather than
         * clearing it.
         */
        private fun Appointment.withSeries(seriesId: UUID?): Appointment =
            if (seriesId == null) this else copy(seriesId = seriesId)

        /**
         * Update applied to the stored appointment on edit: the stored row must still equal
         * [expected], and the edited appointment takes the approved series id if there is one.
         */
        private fun editedAppointmentUpdate(
            expected: Appointment,
            approved: AppointmentSeriesStagingDecision.Approved,
            edited: Appointment,
        ): (Appointment) -> Appointment = { authoritative ->
            check(authoritative == expected) { "Appointment changed inside one serialized Room transaction" }
            edited.withSeries(approved.seriesId)
        }

        /**
         * Update applied to the stored package usage on edit: the stored row must still equal
         * [expected]; it is stamped with [releasedAt] and the scope's current time.
         */
        private fun packageUsageUpdate(
            expected: PackageUsage,
            releasedAt: Instant,
            scope: VelvitixWriteScope,
        ): (PackageUsage) -> PackageUsage = { authoritative ->
            check(authoritative == expected) { "Package usage changed inside one serialized Room transaction" }
            authoritative.copy(releasedAt = releasedAt, updatedAt = scope.now)
        }
    }
}
