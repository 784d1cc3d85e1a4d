/*
 * Declares the appointment write operations: making IDs, creating and editing one appointment, and
 * creating, extending and ending a series. Each suspend call returns a VelvitixTransactionResult
 * typed over a commit record and, through the out projection, any AppointmentMutationRejection
 * subtype. The four calls that accept a SchedulingWarningConfirmation default it to null, while
 * endSeries takes only an appointment ID.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.util.UUID

interface AppointmentSchedulingMutator {
    fun newAppointmentId(): UUID

    fun newServiceLineId(): UUID

    /**
     * The returned commit's outcome tells CREATED, UPDATED and ALREADY_COMMITTED apart.
     */
    suspend fun create(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation? = null,
    ): VelvitixTransactionResult<AppointmentSchedulingCommit, out AppointmentMutationRejection>

    /**
     * Series calls return AppointmentSeriesCommit, whose seriesId is nullable.
     */
    suspend fun createSeries(
        submission: AppointmentSeriesSubmission,
        warningConfirmation: SchedulingWarningConfirmation? = null,
    ): VelvitixTransactionResult<AppointmentSeriesCommit, out AppointmentMutationRejection>

    /**
     * Callers that omit seriesPlan get AppointmentSeriesEditPlan.SingleAppointment.
     */
    suspend fun edit(
        submission: AppointmentEditorSubmission,
        warningConfirmation: SchedulingWarningConfirmation? = null,
        seriesPlan: AppointmentSeriesEditPlan = AppointmentSeriesEditPlan.SingleAppointment,
    ): VelvitixTransactionResult<AppointmentSchedulingCommit, out AppointmentMutationRejection>

    suspend fun extendSeries(
        submission: AppointmentSeriesExtensionSubmission,
        warningConfirmation: SchedulingWarningConfirmation? = null,
    ): VelvitixTransactionResult<AppointmentSeriesCommit, out AppointmentMutationRejection>

    suspend fun endSeries(
        appointmentId: UUID,
    ): VelvitixTransactionResult<AppointmentSeriesEndCommit, out AppointmentMutationRejection>
}
