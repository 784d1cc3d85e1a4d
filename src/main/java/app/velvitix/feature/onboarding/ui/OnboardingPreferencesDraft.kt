/*
 * Holds the two feature toggles picked during onboarding; the local state keeps it nullable.
 */
package app.velvitix.feature.onboarding.ui

internal data class OnboardingPreferencesDraft(
    val areClientPackagesEnabled: Boolean,
    val areExpensesEnabled: Boolean
)
