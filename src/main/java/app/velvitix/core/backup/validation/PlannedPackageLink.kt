/*
 * Pairs an appointment ID with a package ID as one value.
 */
package app.velvitix.core.backup.validation

import java.util.UUID

internal data class PlannedPackageLink(
    val appointmentId: UUID,
    val packageId: UUID,
)
