/*
 * No-op detail saved state: save and clear do nothing, and restore always returns null.
 */
package app.velvitix.feature.packages.ui

import java.util.UUID

internal object EmptyClientPackageDetailSavedState : ClientPackageDetailSavedState {
    override fun save(snapshot: ClientPackageDetailSavedSnapshot) = Unit

    override fun restore(packageId: UUID): ClientPackageDetailSavedSnapshot? = null

    override fun clear() = Unit
}
