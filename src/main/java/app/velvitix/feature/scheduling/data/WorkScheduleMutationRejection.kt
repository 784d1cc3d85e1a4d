/*
 * Lists the reasons a work-schedule change can be refused, as one sealed type that a when
 * expression can match exhaustively. Most cases are singletons with no data. Three carry a
 * payload: a validation error, a clashing interval id, or a warning that needs confirmation.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.feature.scheduling.domain.SchedulingMutationValidationError
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import java.util.UUID

sealed interface WorkScheduleMutationRejection {
    /**
     * Wraps the domain validation error, so the caller receives the command's specific fault.
     */
    data class InvalidCommand(
        val error: SchedulingMutationValidationError,
    ) : WorkScheduleMutationRejection

    data object ScheduleIdConflict : WorkScheduleMutationRejection
    data object ScheduleNotConfigured : WorkScheduleMutationRejection
    data object VersionNotFound : WorkScheduleMutationRejection
    data object VersionChanged : WorkScheduleMutationRejection
    data object VersionIdConflict : WorkScheduleMutationRejection
    data object EffectiveVersionCannotBeReplaced : WorkScheduleMutationRejection
    data object EffectiveDateIsInPast : WorkScheduleMutationRejection
    data object MultipleActiveSchedules : WorkScheduleMutationRejection
    data object DuplicateEffectiveDate : WorkScheduleMutationRejection
    data class IntervalIdConflict(val intervalId: UUID) : WorkScheduleMutationRejection
    data object MultipleActiveOverrides : WorkScheduleMutationRejection
    data object InvalidPersistedModel : WorkScheduleMutationRejection

    /**
     * Holds only the RequiresConfirmation variant, so this rejection never wraps any other kind of
     * warning result.
     */
    data class WarningConfirmationRequired(
        val warning: SchedulingWarningEvaluation.RequiresConfirmation,
    ) : WorkScheduleMutationRejection
}
