/*
 * Declares the screen-facing contract for a package detail session: one observable state plus
 * commands to activate, retry loads and refreshes, open, change and confirm cancellation or
 * prior-used-units edits, and dismiss. The two default Boolean queries return false, so an
 * implementer that does not override them owns no session and never blocks route dismissal.
 */
package app.velvitix.feature.packages.ui

import java.util.UUID

import kotlinx.coroutines.flow.StateFlow

interface ClientPackageDetailPresenter {
    val clientPackageDetailState: StateFlow<ClientPackageDetailUiState>

    fun activateClientPackageDetail(packageId: UUID)
    fun retryClientPackageDetailLoad()
    fun retryClientPackageDetailRefresh()
    fun requestClientPackageCancellation()
    fun dismissClientPackageDetailOverlay()
    fun confirmClientPackageCancellation()
    fun consumeClientPackageCancellation(packageId: UUID): Boolean
    fun requestClientPackagePriorUsedUnits()
    fun changeClientPackagePriorUsedUnitsDraft(value: Int)
    fun confirmClientPackagePriorUsedUnits()

    fun requestClientPackageDetailDismiss(packageId: UUID): Boolean

    fun isClientPackageDetailRouteDismissBlocked(packageId: UUID): Boolean {
        return false
    }

    fun ownsClientPackageDetailSession(packageId: UUID): Boolean {
        return false
    }
}
