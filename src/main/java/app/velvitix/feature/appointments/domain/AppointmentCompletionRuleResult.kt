package app.velvitix.feature.appointments.domain

/**
 * Result of an appointment completion rule: either a success value or a rejection reason.
 */
sealed interface AppointmentCompletionRuleResult<out Value, out Failure> {
    /**
     * Failure is fixed to Nothing, so through covariance a Success fits a result with any failure
     * type.
     */
    data class Success<Value>(
        val value: Value
    ) : AppointmentCompletionRuleResult<Value, Nothing>

    data class Rejected<Failure>(
        val reason: Failure
    ) : AppointmentCompletionRuleResult<Nothing, Failure>
}
