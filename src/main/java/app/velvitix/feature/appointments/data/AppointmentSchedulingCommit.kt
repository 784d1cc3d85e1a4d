/*
 * Holds what a successful create or edit call returns: the saved appointment, its service lines,
 * an optional package usage and the outcome.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.PackageUsage

/**
 * seriesAppointments defaults to empty, and linkedUsage may be null.
 */
data class AppointmentSchedulingCommit(
    val appointment: Appointment,
    val serviceLines: List<AppointmentServiceLine>,
    val linkedUsage: PackageUsage?,
    val outcome: AppointmentSchedulingOutcome,
    val seriesAppointments: List<Appointment> = emptyList(),
)
