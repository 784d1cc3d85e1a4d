/*
 * An ordered list of onboarding steps. next and previous follow declaration order, and steps are
 * persisted and restored by their saved string.
 */
package app.velvitix.feature.onboarding.ui

enum class OnboardingStep(
    val savedValue: String,
) {
    OVERVIEW("overview"),
    PREFERENCES("preferences"),
    WORK_SCHEDULE("workSchedule"),
    GETTING_STARTED("gettingStarted");

    val next: OnboardingStep?
        get() = entries.getOrNull(ordinal + 1)

    val previous: OnboardingStep?
        get() = entries.getOrNull(ordinal - 1)

    val allowsSkipping: Boolean
        get() = this != GETTING_STARTED

    companion object {
        private val valuesBySavedValue = entries.associateBy { it.savedValue }

        /**
         * Unknown strings give null, so callers must handle it.
         */
        fun fromSavedValue(value: String): OnboardingStep? =
            valuesBySavedValue[value]
    }
}
