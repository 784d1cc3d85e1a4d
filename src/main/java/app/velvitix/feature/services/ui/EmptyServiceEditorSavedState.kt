/*
 * A ServiceEditorSavedState that keeps nothing: restore always returns null, and save and clear do
 * nothing.
 */
package app.velvitix.feature.services.ui

object EmptyServiceEditorSavedState : ServiceEditorSavedState {
    override fun restore(mode: ServiceEditorMode): ServiceEditorSavedSnapshot? = null

    override fun save(snapshot: ServiceEditorSavedSnapshot) = Unit

    override fun clear() = Unit
}
