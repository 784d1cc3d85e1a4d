/*
 * Models which dialog the detail screen shows; the prior-used-units editor overlay carries its
 * in-progress draft.
 */
package app.velvitix.feature.packages.ui

sealed interface ClientPackageDetailOverlay {
    data object None : ClientPackageDetailOverlay
    data object CancellationConfirmation : ClientPackageDetailOverlay

    data class PriorUsedUnitsEditor(
        val draft: Int,
    ) : ClientPackageDetailOverlay
}
