/*
 * Three validation passes, over packages, then clients, then usages, each return a Failure at the
 * first problem found. Only after all three pass is the usage index built and each package mapped
 * to an item. Because every failure returns before Success is built, callers never see a partial
 * list. The caller's checkpoint runs for each element in these loops and once after mapping, so
 * throwing from it aborts the work.
 */
package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.packages.ClientPackageUsageIndex
import java.time.Instant
import java.time.ZoneId
import java.util.Collections
import java.util.UUID

/**
 * Builds the accounting overview of client packages.
 *
 * The projector validates the complete input before creating any overview item:
 *
 * - package IDs are unique;
 * - clients are unique by ID;
 * - usage IDs are unique and every usage points to an existing package;
 * - every package has a representable balance and effective state.
 *
 * Items are ordered by creation time (newest first), then by title, then by ID.
 */
object AccountingPackagesOverviewProjector {
    fun project(
        packages: List<ClientPackage>,
        clients: List<Client>,
        usages: List<PackageUsage>,
        now: Instant,
        zoneId: ZoneId,
        cancellationCheckpoint: () -> Unit = {},
    ): AccountingPackagesOverviewBuildResult {
        val packageIds = HashSet<UUID>(packages.size)
        packages.forEach { pkg ->
            cancellationCheckpoint()
            // HashSet.add returns false when the ID is already present, so the second occurrence
            // of a repeated package ID ends the projection before clients or usages are examined.
            if (!packageIds.add(pkg.id)) {
                return AccountingPackagesOverviewBuildResult.Failure(
                    AccountingPackagesOverviewBuildFailure.DuplicatePackageId(pkg.id),
                )
            }
        }

        val clientById = LinkedHashMap<UUID, Client>(clients.size)
        clients.forEach { client ->
            cancellationCheckpoint()
            // put returns the client it replaced, so a non-null result means the same ID appeared
            // earlier in the list.
            if (clientById.put(client.id, client) != null) {
                return AccountingPackagesOverviewBuildResult.Failure(
                    AccountingPackagesOverviewBuildFailure.DuplicateClientId(client.id),
                )
            }
        }

        val usagesById = HashSet<UUID>(usages.size)
        usages.forEach { usage ->
            cancellationCheckpoint()
            if (!usagesById.add(usage.id)) {
                return AccountingPackagesOverviewBuildResult.Failure(
                    AccountingPackagesOverviewBuildFailure.DuplicateUsageId(usage.id),
                )
            }
            // This check depends on the package pass having finished, since packageIds must
            // already hold every package ID before any usage is tested.
            if (usage.packageId !in packageIds) {
                return AccountingPackagesOverviewBuildResult.Failure(
                    AccountingPackagesOverviewBuildFailure.UsageForUnknownPackage(usage.id),
                )
            }
        }

        val usageIndex = ClientPackageUsageIndex.from(usages, cancellationCheckpoint)
        val items = packages.sortedWith(PACKAGE_ORDER).map { clientPackage ->
            cancellationCheckpoint()
            val balance = usageIndex.balance(clientPackage)
            val effectiveState = usageIndex.effectiveState(clientPackage, now, zoneId)
            // A null from either lookup marks the package as unrepresentable; packages are visited
            // in sorted order, so the reported package is the first failing one in display order,
            // not input order.
            if (balance == null || effectiveState == null) {
                return AccountingPackagesOverviewBuildResult.Failure(
                    AccountingPackagesOverviewBuildFailure.UnrepresentablePackageState(
                        clientPackage.id,
                    ),
                )
            }
            // A package whose clientId has no matching client is not a failure; the item simply
            // gets a null client.
            AccountingPackageOverviewItem(
                clientPackage = clientPackage,
                client = clientById[clientPackage.clientId],
                balance = balance,
                effectiveState = effectiveState,
            )
        }.also { cancellationCheckpoint() }.let { Collections.unmodifiableList(it) }

        return AccountingPackagesOverviewBuildResult.Success(
            AccountingPackagesOverviewProjection(
                items = items,
                evaluatedAt = now,
                zoneId = zoneId,
            ),
        )
    }

    /**
     * Example: two packages created at the same instant with equal titles fall back to comparing
     * their IDs as strings, giving a total order.
     */
    private val PACKAGE_ORDER: Comparator<ClientPackage> =
        compareByDescending<ClientPackage> { it.createdAt }
            .thenBy { it.title }
            .thenBy { it.id.toString() }
}
