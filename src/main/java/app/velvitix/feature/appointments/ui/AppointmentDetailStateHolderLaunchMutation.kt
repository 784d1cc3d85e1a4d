package app.velvitix.feature.appointments.ui

import java.util.concurrent.CancellationException

/**
 * Runs the storage call for the pending mutation's kind and passes its result, with the session,
 * to that kind's result handler.
 */
private suspend fun AppointmentDetailStateHolder.launchMutation(
    pending: AppointmentDetailPendingMutation,
    session: Long,
) {
    try {
        when (pending) {
            is AppointmentDetailPendingMutation.ConfirmRequested -> {
                val command = pending.confirmationCommand
                handleConfirmationResult(
                    session = session,
                    pending = pending,
                    result = lifecycleMutations.confirmRequested(command),
                )
            }
            is AppointmentDetailPendingMutation.Complete -> {
                val command = pending.completionCommand
                handleCompletionResult(
                    session = session,
                    pending = pending,
                    result = completionMutations.complete(command),
                )
            }
            is AppointmentDetailPendingMutation.Cancel -> {
                val command = pending.cancellationCommand
                handleCancellationResult(
                    session = session,
                    pending = pending,
                    result = lifecycleMutations.cancel(command),
                )
            }
            is AppointmentDetailPendingMutation.Reopen -> {
                val command = pending.reopenCommand
                handleReopenResult(session, pending, lifecycleMutations.reopen(command))
            }
            is AppointmentDetailPendingMutation.SavePackagePlan -> {
                val command = pending.packagePlanCommand
                val result = lifecycleMutations.setPlannedPackage(command)
                handlePackagePlanResult(session, pending, result)
            }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        showMutationFailure(
            session = session,
            message = pending.storageFailure,
            keepPending = true,
        )
    }
}
