/*
 * Lists the reasons a calendar block create, update or delete is refused; CalendarBlockMutations
 * returns one inside a rollback decision or a rejected result.
 */
package app.velvitix.feature.scheduling.data

import app.velvitix.feature.scheduling.domain.SchedulingMutationValidationError
import app.velvitix.feature.scheduling.domain.SchedulingWarningEvaluation

sealed interface CalendarBlockMutationRejection {

    data class InvalidCommand(
        val error: SchedulingMutationValidationError,
    ) : CalendarBlockMutationRejection

    data object CalendarBlockNotFound : CalendarBlockMutationRejection

    data object CalendarBlockChanged : CalendarBlockMutationRejection

    data object CalendarBlockDeleted : CalendarBlockMutationRejection

    /**
     * Create returns this when a block with the command's id already exists but is deleted or
     * holds different values.
     */
    data object CalendarBlockIdConflict : CalendarBlockMutationRejection

    data object MultipleActiveSchedules : CalendarBlockMutationRejection

    data object DuplicateEffectiveDate : CalendarBlockMutationRejection

    data object MultipleActiveOverrides : CalendarBlockMutationRejection

    data object InvalidPersistedSchedule : CalendarBlockMutationRejection

    /**
     * Carries the policy's evaluation so the caller can see which warnings still need confirming.
     */
    data class WarningConfirmationRequired(
        val warning: SchedulingWarningEvaluation.RequiresConfirmation,
    ) : CalendarBlockMutationRejection
}
