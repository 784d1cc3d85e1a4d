/*
 * Names a package and its prior used unit count, which may be null.
 */
package app.velvitix.feature.packages.domain

import java.util.UUID

data class SetClientPackagePriorUsedUnitsCommand(
    val packageId: UUID,
    val priorUsedUnits: Int?
)
