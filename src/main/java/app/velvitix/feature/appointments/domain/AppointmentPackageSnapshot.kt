/*
 * Bundles a client package with its optional balance and effective state, so they travel together
 * as one value.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.packages.ClientPackageEffectiveState

data class AppointmentPackageSnapshot(
    val clientPackage: ClientPackage,
    val balance: ClientPackageBalance?,
    val effectiveState: ClientPackageEffectiveState?,
)
