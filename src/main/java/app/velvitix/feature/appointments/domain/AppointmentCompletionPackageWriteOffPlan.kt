/*
 * Outcome of a passed package check: usage to reuse and units left.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.PackageUsage

data class AppointmentCompletionPackageWriteOffPlan(
    val reusableUsage: PackageUsage?,
    val remainingUnitsBeforeWriteOff: Int,
)
