/*
 * Holds the package, client and usage lists that one overview read delivers together.
 */
package app.velvitix.feature.packages.data

import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage

/**
 * Data class equality compares all three lists element by element.
 */
data class AccountingPackagesOverviewSnapshot(
    val packages: List<ClientPackage>,
    val clients: List<Client>,
    val usages: List<PackageUsage>,
)
