/*
 * Tells whether the editor creates a new service or edits an existing one by its id.
 */
package app.velvitix.feature.services.ui

import java.util.UUID

sealed interface ServiceEditorMode {
    data object Create : ServiceEditorMode

    data class Edit(val serviceId: UUID) : ServiceEditorMode
}
