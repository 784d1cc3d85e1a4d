/*
 * Pairs one client package with its client, which may be null, its balance and its effective
 * state.
 */
package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import java.util.UUID

data class AccountingPackageOverviewItem(
    val clientPackage: ClientPackage,
    val client: Client?,
    val balance: ClientPackageBalance,
    val effectiveState: ClientPackageEffectiveState,
) {
    /**
     * Derived on each read from clientPackage, never stored separately.
     */
    val packageId: UUID
        get() = clientPackage.id
}
