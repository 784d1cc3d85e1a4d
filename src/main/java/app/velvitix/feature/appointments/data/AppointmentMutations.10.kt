package app.velvitix.feature.appointments.data

import android.database.sqlite.SQLiteException
import app.velvitix.core.data.transaction.VelvitixTransactionAbort
import app.velvitix.core.data.transaction.VelvitixTransactionFailure
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.time.InstantInterval
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.scheduling.data.SchedulingWarningDetails
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import app.velvitix.feature.scheduling.domain.SchedulingWarningFingerprint
import app.velvitix.feature.scheduling.domain.SchedulingWarningSourceFingerprint

@Suppress("TooManyFunctions")
internal class AppointmentMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val appointmentRepository: AppointmentRepository,
    companionDao: CompanionDao,
    private val recordRepository: AppointmentRecordRepository,
    private val policyRepository: OperationalPolicyRepository,
    private val clock: Clock,
    private val identifierFactory: () -> String,
) : AppointmentSchedulingMutator {
    // Transaction aborts and database errors become a failed scheduling check.
    @Suppress("Wrapped", "TooGenericExceptionCaught")
    private suspend fun validateSchedulingWarningsSafely(
        scope: VelvitixWriteScope,
        prospective: Appointment,
        candidate: InstantInterval,
        confirmation: SchedulingWarningConfirmation,
    ): AppointmentMutationRejection? = try {
        // Only these two exception types are converted; any other exception still propagates to
        // the caller.
        validateSchedulingWarnings(scope, prospective, candidate, confirmation)
    } catch (abort: VelvitixTransactionAbort) {
        // Keeps the failure reason the abort already carries.
        AppointmentMutationRejection.SchedulingCheckFailed(abort.failure)
    } catch (_: SQLiteException) {
        // A raw SQLiteException carries no failure reason of its own, so it is reported as a write
        // failure.
        AppointmentMutationRejection.SchedulingCheckFailed(VelvitixTransactionFailure.DatabaseWrite)
    }

    /**
     * Yields one entry per fingerprint, in the same order; an empty list gives an empty result.
     */
    private suspend fun schedulingWarningDetails(
        scope: VelvitixWriteScope,
        warnings: List<SchedulingWarningFingerprint>,
    ): List<SchedulingWarningDetails> = warnings.map { fingerprint ->
        when (val source = fingerprint.source) {
            // Working-hours warnings have no source record, so only the fingerprint is available.
            SchedulingWarningSourceFingerprint.OutsideWorkingHours -> SchedulingWarningDetails(
                fingerprint = fingerprint,
            )
            is SchedulingWarningSourceFingerprint.Appointment -> {
                // A missing appointment or client is not an error; the matching detail fields are
                // simply left null.
                val appointment = scope.findAppointment(source.id)
                SchedulingWarningDetails(
                    fingerprint = fingerprint,
                    clientName = appointment?.clientId?.let { scope.findClient(it)?.name },
                    startsAt = appointment?.startsAt,
                    endsAt = appointment?.endsAt,
                )
            }
            is SchedulingWarningSourceFingerprint.CalendarBlock -> {
                // A missing calendar block leaves all block fields null instead of failing the
                // lookup.
                val block = scope.scheduling.findCalendarBlock(source.id)
                SchedulingWarningDetails(
                    fingerprint = fingerprint,
                    blockTitle = block?.title,
                    blockStartsAt = block?.startsAt,
                    blockEndsAt = block?.endsAt,
                    blockAllDay = block?.isAllDay,
                )
            }
        }
    }

    private suspend fun stageSeriesPlan(
        scope: VelvitixWriteScope,
        plan: AppointmentSeriesEditPlan,
        current: Appointment,
        prospective: Appointment,
        submission: AppointmentEditorSubmission,
    ): AppointmentSeriesStagingDecision = when (plan) {
        // A single-appointment edit is approved without reading anything from the scope.
        AppointmentSeriesEditPlan.SingleAppointment -> AppointmentSeriesStagingDecision.Approved()
        is AppointmentSeriesEditPlan.MoveFollowingMembers -> stageFollowingMoves(scope, plan, current, prospective)
        AppointmentSeriesEditPlan.ChangeFollowingMembers ->
            stageFollowingChanges(scope, current, prospective, submission)
        is AppointmentSeriesEditPlan.StartSeries -> stageSeriesExpansion(scope, plan, current, prospective, submission)
    }
}
