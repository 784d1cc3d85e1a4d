/*
 * Stores, restores and clears one editor snapshot per mode.
 */
package app.velvitix.feature.services.ui

interface ServiceEditorSavedState {
    fun restore(mode: ServiceEditorMode): ServiceEditorSavedSnapshot?

    fun save(snapshot: ServiceEditorSavedSnapshot)

    fun clear()
}
