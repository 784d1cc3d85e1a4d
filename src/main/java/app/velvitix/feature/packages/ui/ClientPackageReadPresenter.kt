/*
 * Exposes package read state as a StateFlow and takes commands to retry the current package or
 * activate or deactivate one by id.
 */
package app.velvitix.feature.packages.ui

import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

interface ClientPackageReadPresenter {
    val clientPackageReadState: StateFlow<ClientPackageReadUiState>

    /** Reloads the current package. */
    fun retryClientPackage()

    fun activateClientPackage(packageId: UUID)

    fun deactivateClientPackage(packageId: UUID)
}
