/*
 * A no-op saved state: restore always returns null, and save and clear do nothing.
 */
package app.velvitix.feature.onboarding.ui

internal object EmptyOnboardingSavedState : OnboardingSavedState {
  override fun restore(): OnboardingSavedSnapshot? = null

  override fun save(snapshot: OnboardingSavedSnapshot) = Unit

  override fun clear() = Unit
}
