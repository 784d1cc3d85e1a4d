/*
 * Carries the outcome of SchedulingWarningPolicy.evaluate: no warnings, warnings already accepted,
 * or a reason plus a fresh confirmation that the caller can present for acceptance.
 */
package app.velvitix.feature.scheduling.domain

/**
 * Result of evaluating current warning truth against explicit acceptance.
 */
sealed interface SchedulingWarningEvaluation {
    data object NoWarnings : SchedulingWarningEvaluation

    data class RequiresConfirmation(
        val currentWarnings: List<SchedulingWarningFingerprint>,
        val confirmation: SchedulingWarningConfirmation,
        val issue: SchedulingWarningConfirmationIssue,
    ) : SchedulingWarningEvaluation

    data class Confirmed(
        val currentWarnings: List<SchedulingWarningFingerprint>,
    ) : SchedulingWarningEvaluation
}
