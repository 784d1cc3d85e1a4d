/*
 * Pairs one usage id with one package id.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

data class ExpectedAppointmentPackageUsage(
    val usageId: UUID,
    val packageId: UUID,
)
