/*
 * Parts of the onboarding screen that focus can be moved to, from the heading to the import
 * result.
 */
package app.velvitix.feature.onboarding.ui

internal enum class OnboardingFocusTarget {
  HEADING,
  WORK_SCHEDULE_EDIT,
  CONTACT_IMPORT,
  USER_GUIDE,
  IMPORT_RESULT,
}
