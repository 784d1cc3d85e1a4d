/*
 * Turns the envelope of a backup restore plan into the entity lists used to restore data, and
 * returns either a Success holding a BackupRestoreEntityPlan or a Failure holding an error. One
 * ImportMappingContext, holding the cancellation callback and the source schema version, is built
 * per call and shared by every collection's mapping. Client ledger entries and expenses are mapped
 * first and then passed through targetFirst, which is keyed on their own id, the id they point at,
 * and createdAt.
 */
package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.dto.BackupEnvelope
import app.velvitix.core.backup.mapping.BackupImportCollection.APPOINTMENTS
import app.velvitix.core.backup.mapping.BackupImportCollection.APPOINTMENT_SERVICE_LINES
import app.velvitix.core.backup.mapping.BackupImportCollection.CALENDAR_BLOCKS
import app.velvitix.core.backup.mapping.BackupImportCollection.CLIENTS
import app.velvitix.core.backup.mapping.BackupImportCollection.CLIENT_LEDGER_ENTRIES
import app.velvitix.core.backup.mapping.BackupImportCollection.CLIENT_PACKAGES
import app.velvitix.core.backup.mapping.BackupImportCollection.EXPENSES
import app.velvitix.core.backup.mapping.BackupImportCollection.PACKAGE_USAGES
import app.velvitix.core.backup.mapping.BackupImportCollection.SCHEDULE_DAY_OVERRIDES
import app.velvitix.core.backup.mapping.BackupImportCollection.SCHEDULE_DAY_OVERRIDE_INTERVALS
import app.velvitix.core.backup.mapping.BackupImportCollection.SERVICES
import app.velvitix.core.backup.mapping.BackupImportCollection.WORK_SCHEDULES
import app.velvitix.core.backup.mapping.BackupImportCollection.WORK_SCHEDULE_INTERVALS
import app.velvitix.core.backup.mapping.BackupImportCollection.WORK_SCHEDULE_VERSIONS
import app.velvitix.core.backup.validation.BackupRestorePlan
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import app.velvitix.core.database.entity.ExpenseEntity

/**
 * Has no fields of its own, so all per-call state lives in the context built inside map.
 */
internal class BackupImportMapper : BackupRestorePlanMapper {
    /**
     * Passes a no-op checkpoint, so cancellation can never stop a mapping started through this
     * overload.
     */
    fun map(plan: BackupRestorePlan): BackupImportMappingResult<BackupRestoreEntityPlan> = map(plan) {}

    override fun map(
        plan: BackupRestorePlan,
        cancellationCheckpoint: () -> Unit,
    ): BackupImportMappingResult<BackupRestoreEntityPlan> {
        // A BackupImportAbort thrown by any step inside, from the context or from the checkpoint,
        // becomes a Failure. Other exceptions are not caught here and reach the caller.
        try {
            // Runs before any mapping, so a checkpoint that throws here stops the run before any
            // work is done.
            cancellationCheckpoint()
            val envelope: BackupEnvelope = plan.envelope
            // The schema version is given to the context so each per-record mapper can read it
            // while converting records.
            val context = ImportMappingContext(cancellationCheckpoint, envelope.schemaVersion)
            // Each mapRecords call takes the envelope list, the collection constant for that list,
            // and the context's per-record converter for that record type.
            val clients = context.mapRecords(envelope.clients, CLIENTS, context::mapClient)
            val clientPackages = context.mapRecords(
                envelope.clientPackages,
                CLIENT_PACKAGES,
                context::mapClientPackage,
            )
            val appointments = context.mapRecords(
                envelope.appointments,
                APPOINTMENTS,
                context::mapAppointment,
            )
            val packageUsages = context.mapRecords(
                envelope.packageUsages,
                PACKAGE_USAGES,
                context::mapPackageUsage,
            )
            val mappedClientLedgerEntries = context.mapRecords(
                envelope.clientLedgerEntries,
                CLIENT_LEDGER_ENTRIES,
                context::mapClientLedgerEntry,
            )
            // The result of targetFirst, not the raw mapped list, goes into the plan. It is given
            // each entry's id, the id of the entry it reverses, and its createdAt.
            val clientLedgerEntries = context.targetFirst(
                records = mappedClientLedgerEntries,
                collection = CLIENT_LEDGER_ENTRIES,
                id = ClientLedgerEntryEntity::id,
                targetId = ClientLedgerEntryEntity::reversesEntryId,
                createdAt = ClientLedgerEntryEntity::createdAt,
            )
            // Expenses follow the same two-step path as ledger entries, with replacesExpenseId as
            // the pointer to another expense.
            val mappedExpenses = context.mapRecords(envelope.expenses, EXPENSES, context::mapExpense)
            val expenses = context.targetFirst(
                records = mappedExpenses,
                collection = EXPENSES,
                id = ExpenseEntity::id,
                targetId = ExpenseEntity::replacesExpenseId,
                createdAt = ExpenseEntity::createdAt,
            )
            val services = context.mapRecords(envelope.services, SERVICES, context::mapService)
            val appointmentServiceLines = context.mapRecords(
                envelope.appointmentServiceLines,
                APPOINTMENT_SERVICE_LINES,
                context::mapAppointmentServiceLine,
            )
            val calendarBlocks = context.mapRecords(
                envelope.calendarBlocks,
                CALENDAR_BLOCKS,
                context::mapCalendarBlock,
            )
            val workSchedules = context.mapRecords(
                envelope.workSchedules,
                WORK_SCHEDULES,
                context::mapWorkSchedule,
            )
            val workScheduleVersions = context.mapRecords(
                envelope.workScheduleVersions,
                WORK_SCHEDULE_VERSIONS,
                context::mapWorkScheduleVersion,
            )
            val workScheduleIntervals = context.mapRecords(
                envelope.workScheduleIntervals,
                WORK_SCHEDULE_INTERVALS,
                context::mapWorkScheduleInterval,
            )
            val scheduleDayOverrides = context.mapRecords(
                envelope.scheduleDayOverrides,
                SCHEDULE_DAY_OVERRIDES,
                context::mapScheduleDayOverride,
            )
            val scheduleDayOverrideIntervals = context.mapRecords(
                envelope.scheduleDayOverrideIntervals,
                SCHEDULE_DAY_OVERRIDE_INTERVALS,
                context::mapScheduleDayOverrideInterval,
            )
            // The schema version and summary are copied from the source into the plan, beside the
            // fifteen mapped collections.
            val restorePlan = BackupRestoreEntityPlan.create(
                sourceSchemaVersion = envelope.schemaVersion,
                summary = plan.summary,
                clients = clients,
                appointments = appointments,
                clientPackages = clientPackages,
                packageUsages = packageUsages,
                clientLedgerEntries = clientLedgerEntries,
                expenses = expenses,
                services = services,
                appointmentServiceLines = appointmentServiceLines,
                calendarBlocks = calendarBlocks,
                workSchedules = workSchedules,
                workScheduleVersions = workScheduleVersions,
                workScheduleIntervals = workScheduleIntervals,
                scheduleDayOverrides = scheduleDayOverrides,
                scheduleDayOverrideIntervals = scheduleDayOverrideIntervals,
            )
            // A second check after all mapping, so cancellation during the last collections still
            // stops a plan from being returned.
            cancellationCheckpoint()
            return BackupImportMappingResult.Success(restorePlan)
        } catch (abort: BackupImportAbort) {
            // The error carried by the abort becomes the result, so callers get a value instead of
            // the exception.
            return BackupImportMappingResult.Failure(abort.error)
        }
    }
}
