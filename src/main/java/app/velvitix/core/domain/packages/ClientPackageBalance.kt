/*
 * Computes how many package units remain after prior-used and recorded units are taken from the
 * total, never going below zero.
 */
package app.velvitix.core.domain.packages

import app.velvitix.core.domain.model.ClientPackage
import kotlin.math.max

/**
 * Optional prior-used value lowers starting capacity.
 */
data class ClientPackageBalance(
    val totalUnits: Int,
    val usedUnits: Int,
    val priorUsedUnits: Int,
) {
    /**
     * Example: total 10, prior 3, used 9 gives -2, so the result is 0.
     */
    val remainingUnits: Int
        get() = max(totalUnits - priorUsedUnits - usedUnits, 0)

    companion object {
        // A null prior-used value on the package counts as zero.
        fun of(
            clientPackage: ClientPackage,
            usedUnits: Int,
        ) = ClientPackageBalance(
            totalUnits = clientPackage.totalUnits,
            usedUnits = usedUnits,
            priorUsedUnits = clientPackage.priorUsedUnits ?: 0,
        )
    }
}
