/*
 * Holds the raw package rows together with the client and usage rows read for them in one
 * transaction, before domain mapping.
 */
package app.velvitix.feature.packages.data

import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.PackageUsageEntity

internal data class AccountingPackagesOverviewEntitySnapshot(
    val packages: List<ClientPackageEntity>,
    val clients: List<ClientEntity>,
    val usages: List<PackageUsageEntity>,
)
