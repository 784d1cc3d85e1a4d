/*
 * Shorthand that wraps a failure reason in a rejected completion rule result.
 */
package app.velvitix.feature.appointments.domain

internal fun <Failure> rejected(reason: Failure): AppointmentCompletionRuleResult.Rejected<Failure> =
    AppointmentCompletionRuleResult.Rejected(reason)
