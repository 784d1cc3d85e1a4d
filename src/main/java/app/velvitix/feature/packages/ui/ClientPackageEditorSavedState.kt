/*
 * Keeps one editor snapshot and restores it by client id or for general editing.
 */
package app.velvitix.feature.packages.ui

import java.util.UUID

internal interface ClientPackageEditorSavedState {
    fun save(snapshot: ClientPackageEditorSavedSnapshot)

    fun restore(clientId: UUID): ClientPackageEditorSavedSnapshot?

    fun restoreGeneral(): ClientPackageEditorSavedSnapshot?

    fun clear()
}
