package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.packages.ClientPackageBalance
import app.velvitix.core.domain.packages.ClientPackageEffectiveState

/**
 * The plain balance and state describe the package itself. The selection pair is used while
 * choosing a package for this appointment.
 */
data class AppointmentDetailPackageSummary(
    val clientPackage: ClientPackage,
    val balance: ClientPackageBalance,
    val selectionBalance: ClientPackageBalance,
    val effectiveState: ClientPackageEffectiveState,
    val selectionEffectiveState: ClientPackageEffectiveState,
    val isAvailableForAppointment: Boolean
) {
    /** Remaining units of [balance]. */
    val remainingUnits: Int get() = balance.remainingUnits

    /** Remaining units of [selectionBalance], used while choosing a package for the appointment. */
    val selectionRemainingUnits: Int get() = selectionBalance.remainingUnits
}
