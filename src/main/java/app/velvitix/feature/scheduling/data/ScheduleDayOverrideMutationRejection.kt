/*
 * Lists every reason a save or remove of a day override can be refused. Because the set is sealed,
 * a `when` over it can cover every case without an else branch. Most cases carry no data.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.feature.scheduling.domain.SchedulingMutationValidationError
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation
import java.util.UUID

sealed interface ScheduleDayOverrideMutationRejection {
    data object ScheduleNotConfigured : ScheduleDayOverrideMutationRejection
    data object MultipleActiveSchedules : ScheduleDayOverrideMutationRejection
    data object DuplicateEffectiveDate : ScheduleDayOverrideMutationRejection
    data object MultipleActiveOverrides : ScheduleDayOverrideMutationRejection
    data object InvalidPersistedModel : ScheduleDayOverrideMutationRejection
    data object OverrideChanged : ScheduleDayOverrideMutationRejection
    data object ScheduleIdConflict : ScheduleDayOverrideMutationRejection
    data object OverrideIdConflict : ScheduleDayOverrideMutationRejection
    /**
     * Names the interval id that is already in use, so the caller can see which interval clashed.
     */
    data class IntervalIdConflict(val intervalId: UUID) : ScheduleDayOverrideMutationRejection
    data class InvalidCommand(val error: SchedulingMutationValidationError) : ScheduleDayOverrideMutationRejection
    /**
     * Carries the policy's evaluation, which the caller must confirm before resending the same
     * intent.
     */
    data class WarningConfirmationRequired(val warning: SchedulingWarningEvaluation.RequiresConfirmation) :
        ScheduleDayOverrideMutationRejection
}
