package app.velvitix.core.backup.mapping

import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion

/**
 * Canonical snapshot input consumed by backup export.
 */
data class BackupExportSnapshot(
    val clients: List<Client> = emptyList(),
    val appointments: List<Appointment> = emptyList(),
    val clientPackages: List<ClientPackage> = emptyList(),
    val packageUsages: List<PackageUsage> = emptyList(),
    val clientLedgerEntries: List<ClientLedgerEntry> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val services: List<Service> = emptyList(),
    val appointmentServiceLines: List<AppointmentServiceLine> = emptyList(),
    val calendarBlocks: List<CalendarBlock> = emptyList(),
    val workSchedules: List<WorkSchedule> = emptyList(),
    val workScheduleVersions: List<WorkScheduleVersion> = emptyList(),
    val workScheduleIntervals: List<WorkScheduleInterval> = emptyList(),
    val scheduleDayOverrides: List<ScheduleDayOverride> = emptyList(),
    val scheduleDayOverrideIntervals: List<ScheduleDayOverrideInterval> = emptyList(),
)
