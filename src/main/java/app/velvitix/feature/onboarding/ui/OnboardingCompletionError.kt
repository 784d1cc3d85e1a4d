/*
 * Two onboarding completion error kinds, one for schedule writes and one for settings writes.
 */
package app.velvitix.feature.onboarding.ui

enum class OnboardingCompletionError {
  SCHEDULE_WRITE,
  SETTINGS_WRITE,
}
