package app.velvitix.feature.onboarding.ui

/**
 * Private counterpart of OnboardingSubmissionKind. Keep both entry lists matched.
 */
private enum class OnboardingSubmission {
    SKIP,
    COMPLETE,
}
