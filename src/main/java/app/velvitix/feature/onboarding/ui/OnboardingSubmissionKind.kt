/*
 * The submission kind exposed in UI state while submitting.
 */
package app.velvitix.feature.onboarding.ui

enum class OnboardingSubmissionKind {
    SKIP,
    COMPLETE,
}
