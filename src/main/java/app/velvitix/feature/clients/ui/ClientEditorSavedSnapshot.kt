/*
 * Editor content that is kept in saved state: the mode, the draft and whether the source field is
 * visible.
 */
package app.velvitix.feature.clients.ui

data class ClientEditorSavedSnapshot(
    val mode: ClientEditorMode,
    val draft: ClientEditorDraft,
    val isSourceVisible: Boolean,
)
