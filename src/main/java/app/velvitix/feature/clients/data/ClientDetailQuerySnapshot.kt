/*
 * Bundles one client with its appointments, packages and active package usages as a single value.
 */
package app.velvitix.feature.clients.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage

/**
 * Data class equality is what distinctUntilChanged compares.
 */
data class ClientDetailQuerySnapshot(
    val client: Client,
    val appointments: List<Appointment>,
    val packages: List<ClientPackage>,
    val packageUsages: List<PackageUsage>
)
