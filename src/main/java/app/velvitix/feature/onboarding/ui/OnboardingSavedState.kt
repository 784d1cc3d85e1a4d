package app.velvitix.feature.onboarding.ui

interface OnboardingSavedState {
    /**
     * A null result leaves nothing to resume from.
     */
    fun restore(): OnboardingSavedSnapshot?
    fun save(snapshot: OnboardingSavedSnapshot)
    fun clear()
}
