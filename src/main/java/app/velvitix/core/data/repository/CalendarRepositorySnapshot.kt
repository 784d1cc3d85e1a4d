/*
 * Carries one calendar load as plain lists of domain models, keeping the shown appointments apart
 * from those used for scheduling, plus a work schedule snapshot that can be null.
 */
package app.velvitix.core.data.repository

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.scheduling.AppointmentSeriesTailMember
import app.velvitix.core.domain.scheduling.WorkScheduleSnapshot

/**
 * Holds no logic; equality and copy come from the data class and compare each list by its
 * elements.
 */
data class CalendarRepositorySnapshot(
    val appointments: List<Appointment>,
    val seriesTailMembers: List<AppointmentSeriesTailMember>,
    val schedulingAppointments: List<Appointment>,
    val clients: List<Client>,
    val clientPackages: List<ClientPackage>,
    val packageUsages: List<PackageUsage>,
    val calendarBlocks: List<CalendarBlock>,
    val workScheduleSnapshot: WorkScheduleSnapshot?
)
