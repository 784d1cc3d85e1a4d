/*
 * Saves and restores detail snapshots by package id; clear drops whatever was stored.
 */
package app.velvitix.feature.packages.ui

import java.util.UUID

internal interface ClientPackageDetailSavedState {
    fun restore(packageId: UUID): ClientPackageDetailSavedSnapshot?
    fun save(snapshot: ClientPackageDetailSavedSnapshot)
    fun clear()
}
