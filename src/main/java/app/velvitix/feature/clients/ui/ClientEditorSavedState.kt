/*
 * Storage for one editor snapshot, which is looked up by editor mode when it is restored.
 */
package app.velvitix.feature.clients.ui

interface ClientEditorSavedState {
    fun save(snapshot: ClientEditorSavedSnapshot)
    fun restore(mode: ClientEditorMode): ClientEditorSavedSnapshot?
    fun clear()
}
