/*
 * Decides, from a feature flag, whether appointment package features are offered: write-off, which
 * packages can be picked, and plan editing.
 */
package app.velvitix.core.domain.packages

import app.velvitix.core.domain.model.Appointment

object AppointmentPackageFeatureGate {
    /**
     * With the flag off, write-off is still offered if the appointment already has a planned
     * package id and an eligible planned package exists.
     */
    fun canOfferWriteOff(
        isFeatureEnabled: Boolean,
        appointment: Appointment,
        hasEligiblePlannedPackage: Boolean,
    ) = hasEligiblePlannedPackage &&
        (isFeatureEnabled || appointment.plannedPackageId != null)

    fun <Package> selectablePackages(
        isFeatureEnabled: Boolean,
        availablePackages: List<Package>,
        eligiblePlannedPackage: Package?,
    ): List<Package> = if (isFeatureEnabled) {
        availablePackages
    } else {
        listOfNotNull(eligiblePlannedPackage)
    }

    fun canEditPackagePlan(
        isFeatureEnabled: Boolean,
        isOpen: Boolean,
    ) = isFeatureEnabled && isOpen
}
