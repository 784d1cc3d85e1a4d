/*
 * Internal kind of submission, used for retry and generation tracking.
 */
package app.velvitix.feature.onboarding.ui

internal enum class OnboardingSubmission {
    SKIP,
    COMPLETE,
}
