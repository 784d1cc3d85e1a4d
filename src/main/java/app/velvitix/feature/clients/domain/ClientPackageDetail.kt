/*
 * Pairs a client package with its balance and effective state.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.packages.ClientPackageEffectiveState

/**
 * Balance and state are nullable, so consumers must handle their absence.
 */
data class ClientPackageDetail(
    val clientPackage: ClientPackage,
    val balance: ClientPackageBalance?,
    val effectiveState: ClientPackageEffectiveState?,
)
