/*
 * Binds one package option to the selection callback, so calling it with no arguments reports that
 * option's packageId to onSelect.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.appointments.domain.AppointmentPackageOption

import java.util.UUID

internal class AppointmentPackageSelectAction(
    private val onSelect: (UUID) -> Unit,
    private val option: AppointmentPackageOption,
) : () -> Unit {
    override fun invoke() {
        onSelect(option.packageId)
    }
}
