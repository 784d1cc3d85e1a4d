/*
 * Onboarding destinations, each tied to a fixed string for saved state. fromSavedValue maps a
 * stored string back through a lookup map and returns null for any unknown string.
 */
package app.velvitix.feature.onboarding.ui

enum class OnboardingDestination(val savedValue: String) {
  STEP("step"),
  WORK_SCHEDULE_EDITOR("workScheduleEditor"),
  CONTACT_IMPORT("contactImport"),
  USER_GUIDE("userGuide");

  companion object {
    private val valuesBySavedValue = entries.associateBy { it.savedValue }

    fun fromSavedValue(value: String): OnboardingDestination? = valuesBySavedValue[value]
  }
}
