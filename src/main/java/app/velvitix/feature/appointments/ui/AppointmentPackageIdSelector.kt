/*
 * Maps each package option to its packageId UUID, as a function object that can be passed wherever
 * an option-to-UUID function is expected.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.domain.AppointmentPackageOption

import java.util.UUID

internal object AppointmentPackageIdSelector : Function1<AppointmentPackageOption, UUID> {
    override fun invoke(option: AppointmentPackageOption): UUID =
        option.packageId
}
