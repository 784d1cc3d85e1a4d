/*
 * Validation result as two cases: the accepted command with its intent fingerprint, or one error.
 */
package app.velvitix.feature.scheduling.domain

sealed interface SchedulingMutationValidation<out Command> {
    data class Valid<Command>(
        val command: Command,
        val intentFingerprint: SchedulingMutationIntentFingerprint,
    ) : SchedulingMutationValidation<Command>

    /**
     * Typed with Nothing so that, through the out variance, one Invalid value fits any Command
     * type.
     */
    data class Invalid(val error: SchedulingMutationValidationError) : SchedulingMutationValidation<Nothing>
}
