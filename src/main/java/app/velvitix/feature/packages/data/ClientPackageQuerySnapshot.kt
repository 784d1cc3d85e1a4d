/*
 * Holds one emitted result of the package query: the package, its client, the package's usage
 * history and the client's visible appointments.
 */
package app.velvitix.feature.packages.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage

data class ClientPackageQuerySnapshot(
    val clientPackage: ClientPackage,
    val client: Client,
    val packageUsages: List<PackageUsage>,
    val appointments: List<Appointment>
)
