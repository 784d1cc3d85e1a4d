package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.packages.ClientPackageEffectiveState
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * Detail view of a client package with its balance, usage details and sale cancellation state,
 * evaluated at [evaluatedAt] in [zoneId].
 */
data class ClientPackageDetailProjection(
    val clientPackage: ClientPackage,
    val client: Client,
    val balance: ClientPackageBalance?,
    val effectiveState: ClientPackageEffectiveState?,
    val usageDetails: List<ClientPackageUsageDetail>,
    val pricePerUnitMinor: Long?,
    val saleCancellation: ClientPackageSaleCancellationState,
    val priorUsedUnits: ClientPackagePriorUsedUnitsState,
    val packageLedgerEntryIds: Set<UUID>,
    val evaluatedAt: Instant,
    val zoneId: ZoneId,
)
