/*
 * Installer outcomes passed to onInstallStatus; PendingUserAction carries the confirmation to
 * launch, and Aborted re-offers the update.
 */
package app.velvitix.feature.selfupdate

sealed interface SelfUpdateInstallStatus {
    data object Succeeded : SelfUpdateInstallStatus
    data class PendingUserAction(
        val confirmation: SelfUpdateInstallConfirmation,
    ) : SelfUpdateInstallStatus

    data object Aborted : SelfUpdateInstallStatus
    data object Failed : SelfUpdateInstallStatus
}
