package app.velvitix.feature.scheduling.domain

/**
 * Reason identifying why explicit warning acceptance is missing or obsolete.
 */
enum class SchedulingWarningConfirmationIssue {
    MISSING,
    INTENT_CHANGED,
    /**
     * The intent matches, but the confirmation does not accept the current warnings.
     */
    NEW_WARNING,
}
