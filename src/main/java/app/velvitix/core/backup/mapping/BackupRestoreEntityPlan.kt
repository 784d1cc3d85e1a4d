/*
 * Bundles the entities a restore will write, one list per table, with the source schema version
 * and the restore summary. The constructor is private, so a plan can only be built through create
 * in the companion object, which copies every input list, and the summary's warnings, into an
 * ArrayList wrapped by Collections.unmodifiableList. Later changes to the lists a caller passed in
 * therefore never reach the plan, and the plan's lists reject being modified. The entities
 * themselves are not copied, so the copy is shallow and any mutable state inside an element stays
 * shared with the caller.
 */
package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.validation.BackupRestoreSummary
import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.database.entity.CalendarBlockEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.ExpenseEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideEntity
import app.velvitix.core.database.entity.ScheduleDayOverrideIntervalEntity
import app.velvitix.core.database.entity.ServiceEntity
import app.velvitix.core.database.entity.WorkScheduleEntity
import app.velvitix.core.database.entity.WorkScheduleIntervalEntity
import app.velvitix.core.database.entity.WorkScheduleVersionEntity

/**
 * Immutable persistence plan; every list, including the summary warnings, is an unmodifiable copy.
 */
internal class BackupRestoreEntityPlan private constructor(
    val sourceSchemaVersion: Int,
    val summary: BackupRestoreSummary,
    val clients: List<ClientEntity>,
    val appointments: List<AppointmentEntity>,
    val clientPackages: List<ClientPackageEntity>,
    val packageUsages: List<PackageUsageEntity>,
    val clientLedgerEntries: List<ClientLedgerEntryEntity>,
    val expenses: List<ExpenseEntity>,
    val services: List<ServiceEntity>,
    val appointmentServiceLines: List<AppointmentServiceLineEntity>,
    val calendarBlocks: List<CalendarBlockEntity>,
    val workSchedules: List<WorkScheduleEntity>,
    val workScheduleVersions: List<WorkScheduleVersionEntity>,
    val workScheduleIntervals: List<WorkScheduleIntervalEntity>,
    val scheduleDayOverrides: List<ScheduleDayOverrideEntity>,
    val scheduleDayOverrideIntervals: List<ScheduleDayOverrideIntervalEntity>,
) {
    /**
     * Only path to the private constructor, so every plan passes through the copying done in
     * create.
     */
    companion object {
        /**
         * Accepts lists in any state, empty included, and passes sourceSchemaVersion through
         * unchanged; no entity or count is checked here. Example: if a caller passes a mutable
         * list of two clients and later adds a third, plan.clients still holds two, and casting it
         * to MutableList and calling add throws UnsupportedOperationException. The summary is
         * rebuilt with copy, replacing only warnings, so its other fields carry over as given.
         */
        fun create(
            sourceSchemaVersion: Int,
            summary: BackupRestoreSummary,
            clients: List<ClientEntity>,
            appointments: List<AppointmentEntity>,
            clientPackages: List<ClientPackageEntity>,
            packageUsages: List<PackageUsageEntity>,
            clientLedgerEntries: List<ClientLedgerEntryEntity>,
            expenses: List<ExpenseEntity>,
            services: List<ServiceEntity>,
            appointmentServiceLines: List<AppointmentServiceLineEntity>,
            calendarBlocks: List<CalendarBlockEntity>,
            workSchedules: List<WorkScheduleEntity>,
            workScheduleVersions: List<WorkScheduleVersionEntity>,
            workScheduleIntervals: List<WorkScheduleIntervalEntity>,
            scheduleDayOverrides: List<ScheduleDayOverrideEntity>,
            scheduleDayOverrideIntervals: List<ScheduleDayOverrideIntervalEntity>,
        ): BackupRestoreEntityPlan =
            BackupRestoreEntityPlan(
                sourceSchemaVersion = sourceSchemaVersion,
                summary = summary.copy(warnings = summary.warnings.immutableCopy()),
                clients = clients.immutableCopy(),
                appointments = appointments.immutableCopy(),
                clientPackages = clientPackages.immutableCopy(),
                packageUsages = packageUsages.immutableCopy(),
                clientLedgerEntries = clientLedgerEntries.immutableCopy(),
                expenses = expenses.immutableCopy(),
                services = services.immutableCopy(),
                appointmentServiceLines = appointmentServiceLines.immutableCopy(),
                calendarBlocks = calendarBlocks.immutableCopy(),
                workSchedules = workSchedules.immutableCopy(),
                workScheduleVersions = workScheduleVersions.immutableCopy(),
                workScheduleIntervals = workScheduleIntervals.immutableCopy(),
                scheduleDayOverrides = scheduleDayOverrides.immutableCopy(),
                scheduleDayOverrideIntervals = scheduleDayOverrideIntervals.immutableCopy(),
            )
    }
}
