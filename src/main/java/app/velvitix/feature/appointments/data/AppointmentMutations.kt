package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.data.transaction.VelvitixWriteScope
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.util.UUID

// Runs the appointment scheduling operations as writes through the transaction runner.
internal class AppointmentMutations(
    private val transactionRunner: VelvitixTransactionRunner,
    private val generateAppointmentId: () -> UUID
) : AppointmentSchedulingMutator {
    override fun newAppointmentId(): UUID = generateAppointmentId()
    /**
     * Service line ids come from the same generator as appointment ids, so both draw on one source
     * and share one id space.
     */
    override fun newServiceLineId(): UUID = generateAppointmentId()

    /**
     * Each mutation hands its whole save step to a single transactionRunner.write call, so the
     * checks and writes for one submission run in the same write scope.
     */
    override suspend fun create(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionResult<AppointmentSchedulingCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveCreate(it, submission, warningConfirmation) }

    override suspend fun edit(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation?,
        seriesPlan: AppointmentSeriesEditPlan?
    ): VelvitixTransactionResult<AppointmentSchedulingCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveEdit(it, submission, warningConfirmation, seriesPlan) }

    /**
     * Unlike the other mutations, ending a series takes no warning confirmation; only the
     * appointment id is passed in.
     */
    override suspend fun endSeries(
        appointmentId: UUID
    ): VelvitixTransactionResult<AppointmentSeriesEndCommit, AppointmentMutationRejection> =
        transactionRunner.write { it.saveEndSeries(appointmentId) }

    override suspend fun extendSeries(
        submission: AppointmentSeriesExtensionSubmission,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionResult<AppointmentSeriesCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveExtendSeries(it, submission, warningConfirmation) }

    override suspend fun createSeries(
        submission: AppointmentSeriesSubmission,
        warningConfirmation: SchedulingWarningConfirmation?
    ): VelvitixTransactionResult<AppointmentSeriesCommit, AppointmentMutationRejection> =
        transactionRunner.write { saveCreateSeries(it, submission, warningConfirmation) }

    private companion object {
        const val MAXIMUM_ID_ATTEMPTS = 16
        const val MINIMUM_SERIES_SIZE = 2
        val EDITABLE_STATUSES = setOf(
            AppointmentStatus.REQUESTED,
            AppointmentStatus.CONFIRMED
        )
    }
}
