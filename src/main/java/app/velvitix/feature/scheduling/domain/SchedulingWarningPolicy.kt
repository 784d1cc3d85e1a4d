package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.scheduling.SchedulingConflict

/**
 * Fail-closed evaluator requiring explicit acceptance when current warning truth has no exact match.
 */
object SchedulingWarningPolicy {
    fun evaluate(
        intentFingerprint: SchedulingMutationIntentFingerprint,
        currentWarnings: List<SchedulingConflict>,
        confirmation: SchedulingWarningConfirmation?,
    ): SchedulingWarningEvaluation {
        val fingerprints = currentWarnings.canonicalWarningFingerprints()
        // With no current warnings nothing needs acceptance, whether or not a confirmation was
        // supplied.
        if (fingerprints.isEmpty()) return SchedulingWarningEvaluation.NoWarnings
        val issue = when {
            confirmation == null -> SchedulingWarningConfirmationIssue.MISSING

            // Checked before accepts, so a confirmation for another intent reports INTENT_CHANGED
            // rather than NEW_WARNING.
            confirmation.intentFingerprint != intentFingerprint -> SchedulingWarningConfirmationIssue.INTENT_CHANGED

            confirmation.accepts(intentFingerprint, currentWarnings) -> {
                return SchedulingWarningEvaluation.Confirmed(fingerprints)
            }

            else -> SchedulingWarningConfirmationIssue.NEW_WARNING
        }
        // Every path not accepted ends here, so the policy fails closed.
        return SchedulingWarningEvaluation.RequiresConfirmation(
            currentWarnings = fingerprints,
            confirmation = SchedulingWarningConfirmation.create(intentFingerprint, currentWarnings),
            issue = issue,
        )
    }
}
