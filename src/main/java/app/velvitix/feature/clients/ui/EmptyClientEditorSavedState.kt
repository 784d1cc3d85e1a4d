/*
 * A ClientEditorSavedState that stores nothing, so restore always returns null for any mode.
 */
package app.velvitix.feature.clients.ui

object EmptyClientEditorSavedState : ClientEditorSavedState {
    override fun save(snapshot: ClientEditorSavedSnapshot) = Unit

    override fun restore(mode: ClientEditorMode): ClientEditorSavedSnapshot? = null

    override fun clear() = Unit
}
