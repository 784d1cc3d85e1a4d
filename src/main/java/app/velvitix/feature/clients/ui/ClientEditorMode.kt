/*
 * Tells whether the editor creates a new client or edits an existing one.
 */
package app.velvitix.feature.clients.ui

import java.util.UUID

sealed interface ClientEditorMode {
    data object Create : ClientEditorMode
    data class Edit(val clientId: UUID) : ClientEditorMode
}
