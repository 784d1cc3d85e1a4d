/*
 * Reports whether prior used units can be recorded for a package, and gives the reason when they
 * cannot.
 */
package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.DomainValueLimits

sealed interface ClientPackagePriorUsedUnitsState {
    val isAvailable: Boolean

    data class Available(
        val priorUsedUnits: Int?,
        val totalUnits: Int,
    ) : ClientPackagePriorUsedUnitsState {
        override val isAvailable: Boolean = true

        /**
         * Construction throws IllegalArgumentException unless DomainValueLimits accepts the prior
         * count against totalUnits. A null count is also passed to that check.
         */
        init {
            require(DomainValueLimits.isValidPriorUsedUnits(priorUsedUnits, totalUnits))
        }
    }

    data class Unavailable(
        val reason: ClientPackagePriorUsedUnitsUnavailableReason,
        val priorUsedUnits: Int?,
    ) : ClientPackagePriorUsedUnitsState {
        override val isAvailable: Boolean = false
    }
}
