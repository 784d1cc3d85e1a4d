/*
 * No-op editor saved state: save and clear do nothing, and both restore and restoreGeneral always
 * return null, so no snapshot is ever restored.
 */
package app.velvitix.feature.packages.ui

import java.util.UUID

internal object EmptyClientPackageEditorSavedState : ClientPackageEditorSavedState {
    override fun save(snapshot: ClientPackageEditorSavedSnapshot) = Unit

    override fun restore(clientId: UUID): ClientPackageEditorSavedSnapshot? = null

    override fun restoreGeneral(): ClientPackageEditorSavedSnapshot? = null

    override fun clear() = Unit
}
