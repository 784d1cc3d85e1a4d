/*
 * Names each reason an overview build can fail, each case carrying the id of the offending
 * package, usage or client.
 */
package app.velvitix.feature.packages.domain

import java.util.UUID

sealed interface AccountingPackagesOverviewBuildFailure {
    data class DuplicatePackageId(
        val packageId: UUID,
    ) : AccountingPackagesOverviewBuildFailure

    data class DuplicateUsageId(
        val usageId: UUID,
    ) : AccountingPackagesOverviewBuildFailure

    data class DuplicateClientId(
        val clientId: UUID,
    ) : AccountingPackagesOverviewBuildFailure

    /**
     * Identified by the usage's id alone; no package id is carried.
     */
    data class UsageForUnknownPackage(
        val usageId: UUID,
    ) : AccountingPackagesOverviewBuildFailure

    data class UnrepresentablePackageState(
        val packageId: UUID,
    ) : AccountingPackagesOverviewBuildFailure
}
