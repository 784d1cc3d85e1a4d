/*
 * Pairs one package usage with its appointment, which may be absent.
 */
package app.velvitix.feature.packages.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.PackageUsage

data class ClientPackageUsageDetail(
    val usage: PackageUsage,
    val appointment: Appointment?,
)
