/*
 * Builds one AppointmentPackageSnapshot per distinct client package id, in clientPackages order,
 * pairing the package with its balance and its effective state from a usage index built over
 * packageUsages. The state is judged relative to packageStateRelativeTo in zoneId. The checkpoint
 * runs while the index is built and once per package.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.packages.ClientPackageUsageIndex

fun AppointmentEditorContext.packageSnapshots(
    cancellationCheckpoint: () -> Unit = {},
): List<AppointmentPackageSnapshot> {
    val usageIndex = ClientPackageUsageIndex.from(packageUsages, cancellationCheckpoint)
    // Only the first package with a given id gets a snapshot.
    val seenIds = linkedSetOf<Any?>()
    return clientPackages
        .mapNotNull { packageItem ->
            cancellationCheckpoint()
            if (!seenIds.add(packageItem.id)) {
                return@mapNotNull null
            }
            AppointmentPackageSnapshot(
                packageItem,
                usageIndex.balance(packageItem),
                usageIndex.effectiveState(
                    packageItem,
                    packageStateRelativeTo,
                    zoneId,
                ),
            )
        }
}
