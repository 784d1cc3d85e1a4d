/*
 * Bundles a new package's id, optional charge entry id and input.
 */
package app.velvitix.feature.packages.domain

import java.util.UUID

data class CreateClientPackageCommand(
    val packageId: UUID,
    val chargeEntryId: UUID?,
    val input: ClientPackageInput
)
