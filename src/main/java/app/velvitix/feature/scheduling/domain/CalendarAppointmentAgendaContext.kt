/*
 * Bundles one calendar appointment with its client and package records. The paid and
 * can-add-payment flags default to false until CalendarBillingProjector fills them in.
 */
package app.velvitix.feature.scheduling.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage

data class CalendarAppointmentAgendaContext(
    val appointment: Appointment,
    val hasFollowingOpenSeriesMember: Boolean = false,
    val client: Client?,
    val plannedPackage: ClientPackage?,
    val packageUsage: PackageUsage?,
    val writtenOffPackage: ClientPackage?,
    val isFullyPaid: Boolean = false,
    val canAddAppointmentLinkedPayment: Boolean = false,
)
