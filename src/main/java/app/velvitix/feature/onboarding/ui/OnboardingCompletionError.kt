package app.velvitix.feature.onboarding.ui

/**
 * Identifies which write failed while completing onboarding.
 */
internal enum class OnboardingCompletionError {
  SCHEDULE_WRITE,
  SETTINGS_WRITE,
}
