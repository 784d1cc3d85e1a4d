/*
 * Gathers the data about one appointment into one immutable value: the appointment with its client
 * and service lines, action eligibility, payment state, linked, planned and available packages
 * with their status choices, feature flags, series details, and the instant and zones it was
 * evaluated in.
 */
package app.velvitix.feature.appointments.domain

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.ClientRegularAppointmentSummary
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * As a data class, equality, hashCode and copy cover every field. The separate zoneId and
 * displayZoneId fields let the two zones differ from each other.
 */
data class AppointmentDetailProjection(
    val appointment: Appointment,
    val client: Client,
    val serviceLines: List<AppointmentServiceLine>,
    val actions: AppointmentDetailActionEligibility,
    val payment: AppointmentDetailPaymentState,
    val linkedUsage: PackageUsage?,
    val linkedPackage: AppointmentDetailPackageSummary?,
    val plannedPackage: AppointmentDetailPackageSummary?,
    val packageSummaries: List<AppointmentDetailPackageSummary>,
    val availablePackages: List<AppointmentDetailPackageSummary>,
    val completionPackageChoice: AppointmentDetailPackageStatusChoice,
    val cancellationPackageChoice: AppointmentDetailPackageStatusChoice,
    val defaultWriteOffPackageId: UUID?,
    val areClientPackagesEnabled: Boolean,
    val areRegularAppointmentsEnabled: Boolean,
    val seriesSummary: ClientRegularAppointmentSummary?,
    val seriesRemovalPreview: AppointmentSeriesRemovalPreview?,
    val evaluatedAt: Instant,
    val zoneId: ZoneId,
    val displayZoneId: ZoneId,
)
