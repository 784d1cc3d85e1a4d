/*
 * Runs one appointment save as a suspend call. It picks create or edit from the editor mode and
 * sends the submission and any warning confirmation to the holder's mutations. The result goes
 * back to the holder, tagged with the session number. Any failure other than cancellation is shown
 * as a generic save failure instead of reaching the caller.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.data.AppointmentSeriesEditPlan
import app.velvitix.feature.appointments.domain.AppointmentEditorMode
import app.velvitix.feature.appointments.domain.AppointmentEditorSubmission
import app.velvitix.feature.scheduling.domain.SchedulingWarningConfirmation
import java.util.concurrent.CancellationException

private class AppointmentMutationRunner(
    private val mode: AppointmentEditorMode,
    private val holder: AppointmentEditorStateHolder,
    private val submission: AppointmentEditorSubmission,
    private val warningConfirmation: SchedulingWarningConfirmation?,
    private val seriesPlan: AppointmentSeriesEditPlan?,
    private val session: Long,
) {
    suspend operator fun invoke() {
        val result = try {
            // Only edits receive the series plan; create ignores it.
            when (mode) {
                is AppointmentEditorMode.CreateForClient -> holder.mutations.create(
                    submission = submission,
                    confirmation = warningConfirmation,
                )

                is AppointmentEditorMode.Edit -> holder.mutations.edit(
                    submission = submission,
                    confirmation = warningConfirmation,
                    seriesEditPlan = seriesPlan,
                )
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown before the general Exception catch so coroutine
            // cancellation still propagates rather than being reported as a save failure.
            throw failure
        } catch (_: Exception) {
            holder.showSaveFailure(
                session = session,
                mode = mode,
                failure = AppointmentEditorSaveFailure.SAVE_FAILED,
            )
            // No result exists here, so handleMutationResult is skipped.
            return
        }
        holder.handleMutationResult(session, mode, submission, seriesPlan, result)
    }
}
