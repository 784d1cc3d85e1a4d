package app.velvitix.feature.appointments.domain

/**
 * The return type stays the concrete Rejected, so callers keep that subtype rather than the sealed
 * interface.
 */
private fun <Failure> rejected(reason: Failure): AppointmentCompletionRuleResult.Rejected<Failure> =
    AppointmentCompletionRuleResult.Rejected(reason)
