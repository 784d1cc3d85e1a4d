/*
 * Turns a BackupExportSnapshot of domain models into a BackupEnvelope of backup DTOs, giving
 * Success or a Failure that names the collection and field involved. BackupExportMapper.map builds
 * one TimestampEncoder around the caller's cancellation callback and hands it to a list extension
 * for each collection. Each extension first passes its list through sortedForBackup, which orders
 * rows by creation time and then by id and calls the encoder's checkpoint during the sort. It then
 * converts each row field by field: UUIDs become uppercase strings through toBackupString, enums
 * become their rawValue, and every timestamp goes through the encoder.
 */
package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.dto.AppointmentBackupDto
import app.velvitix.core.backup.dto.AppointmentServiceLineBackupDto
import app.velvitix.core.backup.dto.BackupEnvelope
import app.velvitix.core.backup.dto.BackupMetadata
import app.velvitix.core.backup.dto.CalendarBlockBackupDto
import app.velvitix.core.backup.dto.ClientBackupDto
import app.velvitix.core.backup.dto.ClientLedgerEntryBackupDto
import app.velvitix.core.backup.dto.ClientPackageBackupDto
import app.velvitix.core.backup.dto.ExpenseBackupDto
import app.velvitix.core.backup.dto.PackageUsageBackupDto
import app.velvitix.core.backup.dto.ScheduleDayOverrideBackupDto
import app.velvitix.core.backup.dto.ScheduleDayOverrideIntervalBackupDto
import app.velvitix.core.backup.dto.ServiceBackupDto
import app.velvitix.core.backup.dto.WorkScheduleBackupDto
import app.velvitix.core.backup.dto.WorkScheduleIntervalBackupDto
import app.velvitix.core.backup.dto.WorkScheduleVersionBackupDto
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
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Holds no fields, and each call to map creates its own encoder, so calls share no state through
 * this object.
 */
public object BackupExportMapper {
    /**
     * Returns Failure only for a BackupExportAbort. Any other exception, including one thrown by
     * cancellationCheckpoint to stop the export, is not caught and propagates out of map. metadata
     * is placed into the envelope as given, null included, and the schema version is always
     * CURRENT_SCHEMA_VERSION.
     */
    public fun map(
        snapshot: BackupExportSnapshot,
        exportedAt: Instant,
        metadata: BackupMetadata? = null,
        cancellationCheckpoint: () -> Unit = {},
    ): BackupExportMappingResult<BackupEnvelope> =
        try {
            // Runs before any work, so if the callback throws here, nothing is sorted or encoded.
            cancellationCheckpoint()
            // A single encoder holding the callback is shared by every collection mapper below.
            // They use it both to encode timestamps and to call checkpoint while sorting.
            val encoder = TimestampEncoder(cancellationCheckpoint)
            // Named arguments are evaluated in the order written. exportedAt is therefore encoded
            // first, and the collections are mapped from clients down to schedule day override
            // intervals. An abort in one collection means the later ones are never sorted or
            // mapped.
            val envelope = BackupEnvelope(
                schemaVersion = BackupEnvelope.CURRENT_SCHEMA_VERSION,
                exportedAt = encoder.required(
                    value = exportedAt,
                    collection = BackupExportCollection.ENVELOPE,
                    field = BackupExportTimestampField.EXPORTED_AT,
                ),
                metadata = metadata,
                clients = snapshot.clients.toClientBackupDtos(encoder),
                appointments = snapshot.appointments.toAppointmentBackupDtos(encoder),
                clientPackages = snapshot.clientPackages.toClientPackageBackupDtos(encoder),
                packageUsages = snapshot.packageUsages.toPackageUsageBackupDtos(encoder),
                clientLedgerEntries = snapshot.clientLedgerEntries.toClientLedgerEntryBackupDtos(encoder),
                expenses = snapshot.expenses.toExpenseBackupDtos(encoder),
                services = snapshot.services.toServiceBackupDtos(encoder),
                appointmentServiceLines = snapshot.appointmentServiceLines.toAppointmentServiceLineBackupDtos(encoder),
                calendarBlocks = snapshot.calendarBlocks.toCalendarBlockBackupDtos(encoder),
                workSchedules = snapshot.workSchedules.toWorkScheduleBackupDtos(encoder),
                workScheduleVersions = snapshot.workScheduleVersions.toWorkScheduleVersionBackupDtos(encoder),
                workScheduleIntervals = snapshot.workScheduleIntervals.toWorkScheduleIntervalBackupDtos(encoder),
                scheduleDayOverrides = snapshot.scheduleDayOverrides.toScheduleDayOverrideBackupDtos(encoder),
                scheduleDayOverrideIntervals = snapshot.scheduleDayOverrideIntervals
                    .toScheduleDayOverrideIntervalBackupDtos(encoder),
            )
            // Final check after every collection is mapped, so a cancellation raised during the
            // last mapping still prevents a Success result.
            cancellationCheckpoint()
            BackupExportMappingResult.Success(envelope)
        } catch (abort: BackupExportAbort) {
            // Encoding errors abort the whole export and are reported as a failure result.
            BackupExportMappingResult.Failure(abort.error)
        }
}

// Each collection is exported in (created_at, id) order so a payload is stable across exports.
private fun <T> sortedForBackup(
    items: List<T>,
    createdAt: (T) -> Instant,
    id: (T) -> UUID,
    timestamps: TimestampEncoder,
): List<T> {
    // Counts comparator calls across one sort. It is local to this call, so each collection starts
    // again at zero.
    var comparisons = 0
    val sorted =
        items.sortedWith { first, second ->
            if (comparisons % SORT_CANCELLATION_INTERVAL == 0) timestamps.checkpoint()
            comparisons++
            val byCreatedAt = createdAt(first).compareTo(createdAt(second))
            // Ties on createdAt fall back to the uppercase id string rather than UUID.compareTo.
            // UUID.compareTo compares signed halves, so an id starting with 8 through F would sort
            // before one starting with 0. Both strings have the same fixed-length hex layout, so
            // string order follows the hex digits as unsigned values. Rows equal on both keys keep
            // their input order, because sortedWith is stable.
            if (byCreatedAt != 0) byCreatedAt else id(first).toBackupString().compareTo(id(second).toBackupString())
        }
    // Runs even when the comparator never did, as with an empty or one-item list, so every
    // collection passes at least one checkpoint.
    timestamps.checkpoint()
    return sorted
}

/**
 * Sorts clients, then converts each one. birthday and archivedAt may be absent and go through
 * optional, while createdAt and updatedAt use required. Every timestamp call is tagged with
 * CLIENTS and its field, so an encoding error can name where it arose.
 */
internal fun List<Client>.toClientBackupDtos(timestamps: TimestampEncoder): List<ClientBackupDto> =
    sortedForBackup(this, Client::createdAt, Client::id, timestamps).map { client ->
        ClientBackupDto(
            id = client.id.toBackupString(),
            name = client.name,
            phone = client.phone,
            importantInfo = client.importantInfo,
            note = client.note,
            birthday = timestamps.optional(client.birthday, BackupExportCollection.CLIENTS, BackupExportTimestampField.BIRTHDAY),
            source = client.source,
            createdAt = timestamps.required(client.createdAt, BackupExportCollection.CLIENTS, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(client.updatedAt, BackupExportCollection.CLIENTS, BackupExportTimestampField.UPDATED_AT),
            archivedAt = timestamps.optional(client.archivedAt, BackupExportCollection.CLIENTS, BackupExportTimestampField.ARCHIVED_AT),
        )
    }

/**
 * Sorted by createdAt like every collection, not by startsAt, so the payload order does not follow
 * the calendar. Client, planned package and series ids use the same uppercase form as the rows
 * they point to, and the two nullable ids stay null.
 */
internal fun List<Appointment>.toAppointmentBackupDtos(timestamps: TimestampEncoder): List<AppointmentBackupDto> =
    sortedForBackup(this, Appointment::createdAt, Appointment::id, timestamps).map { appointment ->
        AppointmentBackupDto(
            id = appointment.id.toBackupString(),
            clientId = appointment.clientId.toBackupString(),
            startsAt = timestamps.required(appointment.startsAt, BackupExportCollection.APPOINTMENTS, BackupExportTimestampField.STARTS_AT),
            durationMinutes = appointment.durationMinutes,
            serviceName = appointment.serviceName,
            priceMinor = appointment.priceMinor,
            note = appointment.note,
            plannedPackageId = appointment.plannedPackageId?.toBackupString(),
            seriesId = appointment.seriesId?.toBackupString(),
            status = appointment.status.rawValue,
            createdAt = timestamps.required(appointment.createdAt, BackupExportCollection.APPOINTMENTS, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(appointment.updatedAt, BackupExportCollection.APPOINTMENTS, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(appointment.deletedAt, BackupExportCollection.APPOINTMENTS, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * purchasedAt, startsAt and expiresAt go through optionalCalendarDay, the encoder's calendar-day
 * path, while createdAt and updatedAt stay full timestamps. totalUnits, priorUsedUnits and
 * referencePriceMinor are written as stored.
 */
internal fun List<ClientPackage>.toClientPackageBackupDtos(timestamps: TimestampEncoder): List<ClientPackageBackupDto> =
    sortedForBackup(this, ClientPackage::createdAt, ClientPackage::id, timestamps).map { clientPackage ->
        ClientPackageBackupDto(
            id = clientPackage.id.toBackupString(),
            clientId = clientPackage.clientId.toBackupString(),
            title = clientPackage.title,
            totalUnits = clientPackage.totalUnits,
            priorUsedUnits = clientPackage.priorUsedUnits,
            referencePriceMinor = clientPackage.referencePriceMinor,
            purchasedAt =
                timestamps.optionalCalendarDay(
                    clientPackage.purchasedAt,
                    BackupExportCollection.CLIENT_PACKAGES,
                    BackupExportTimestampField.PURCHASED_AT,
                ),
            startsAt =
                timestamps.optionalCalendarDay(
                    clientPackage.startsAt,
                    BackupExportCollection.CLIENT_PACKAGES,
                    BackupExportTimestampField.STARTS_AT,
                ),
            expiresAt =
                timestamps.optionalCalendarDay(
                    clientPackage.expiresAt,
                    BackupExportCollection.CLIENT_PACKAGES,
                    BackupExportTimestampField.EXPIRES_AT,
                ),
            status = clientPackage.status.rawValue,
            createdAt = timestamps.required(clientPackage.createdAt, BackupExportCollection.CLIENT_PACKAGES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(clientPackage.updatedAt, BackupExportCollection.CLIENT_PACKAGES, BackupExportTimestampField.UPDATED_AT),
        )
    }

/**
 * usedAt is required and is encoded as a calendar day. The package and appointment ids are both
 * non-null references, written in uppercase form.
 */
internal fun List<PackageUsage>.toPackageUsageBackupDtos(timestamps: TimestampEncoder): List<PackageUsageBackupDto> =
    sortedForBackup(this, PackageUsage::createdAt, PackageUsage::id, timestamps).map { usage ->
        PackageUsageBackupDto(
            id = usage.id.toBackupString(),
            packageId = usage.packageId.toBackupString(),
            appointmentId = usage.appointmentId.toBackupString(),
            units = usage.units,
            usedAt =
                timestamps.requiredCalendarDay(
                    usage.usedAt,
                    BackupExportCollection.PACKAGE_USAGES,
                    BackupExportTimestampField.USED_AT,
                ),
            note = usage.note,
            createdAt = timestamps.required(usage.createdAt, BackupExportCollection.PACKAGE_USAGES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(usage.updatedAt, BackupExportCollection.PACKAGE_USAGES, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(usage.deletedAt, BackupExportCollection.PACKAGE_USAGES, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * Ordered by createdAt, not occurredAt, so an entry with an earlier occurredAt still appears where
 * its creation time puts it. reversesEntryId points to another ledger entry in the same uppercase
 * form as its id. metadataJson is passed through unchanged.
 */
internal fun List<ClientLedgerEntry>.toClientLedgerEntryBackupDtos(timestamps: TimestampEncoder): List<ClientLedgerEntryBackupDto> =
    sortedForBackup(this, ClientLedgerEntry::createdAt, ClientLedgerEntry::id, timestamps).map { entry ->
        ClientLedgerEntryBackupDto(
            id = entry.id.toBackupString(),
            clientId = entry.clientId.toBackupString(),
            kind = entry.kind.rawValue,
            balanceDeltaMinor = entry.balanceDeltaMinor,
            currencyCode = entry.currencyCode,
            occurredAt = timestamps.required(entry.occurredAt, BackupExportCollection.CLIENT_LEDGER_ENTRIES, BackupExportTimestampField.OCCURRED_AT),
            title = entry.title,
            note = entry.note,
            appointmentId = entry.appointmentId?.toBackupString(),
            packageId = entry.packageId?.toBackupString(),
            reversesEntryId = entry.reversesEntryId?.toBackupString(),
            metadataJson = entry.metadataJson,
            createdAt = timestamps.required(entry.createdAt, BackupExportCollection.CLIENT_LEDGER_ENTRIES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(entry.updatedAt, BackupExportCollection.CLIENT_LEDGER_ENTRIES, BackupExportTimestampField.UPDATED_AT),
            voidedAt = timestamps.optional(entry.voidedAt, BackupExportCollection.CLIENT_LEDGER_ENTRIES, BackupExportTimestampField.VOIDED_AT),
        )
    }

/**
 * Follows the ledger pattern: occurredAt is required and voidedAt optional. replacesExpenseId,
 * when set, is written in the uppercase form used for expense ids.
 */
internal fun List<Expense>.toExpenseBackupDtos(timestamps: TimestampEncoder): List<ExpenseBackupDto> =
    sortedForBackup(this, Expense::createdAt, Expense::id, timestamps).map { expense ->
        ExpenseBackupDto(
            id = expense.id.toBackupString(),
            title = expense.title,
            amountMinor = expense.amountMinor,
            currencyCode = expense.currencyCode,
            occurredAt = timestamps.required(expense.occurredAt, BackupExportCollection.EXPENSES, BackupExportTimestampField.OCCURRED_AT),
            note = expense.note,
            replacesExpenseId = expense.replacesExpenseId?.toBackupString(),
            createdAt = timestamps.required(expense.createdAt, BackupExportCollection.EXPENSES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(expense.updatedAt, BackupExportCollection.EXPENSES, BackupExportTimestampField.UPDATED_AT),
            voidedAt = timestamps.optional(expense.voidedAt, BackupExportCollection.EXPENSES, BackupExportTimestampField.VOIDED_AT),
        )
    }

/**
 * Services carry no references; only archivedAt is optional, and the default duration and price
 * are written as stored.
 */
internal fun List<Service>.toServiceBackupDtos(timestamps: TimestampEncoder): List<ServiceBackupDto> =
    sortedForBackup(this, Service::createdAt, Service::id, timestamps).map { service ->
        ServiceBackupDto(
            id = service.id.toBackupString(),
            title = service.title,
            defaultDurationMinutes = service.defaultDurationMinutes,
            defaultPriceMinor = service.defaultPriceMinor,
            createdAt = timestamps.required(service.createdAt, BackupExportCollection.SERVICES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(service.updatedAt, BackupExportCollection.SERVICES, BackupExportTimestampField.UPDATED_AT),
            archivedAt = timestamps.optional(service.archivedAt, BackupExportCollection.SERVICES, BackupExportTimestampField.ARCHIVED_AT),
        )
    }

/**
 * serviceId is nullable and stays null when the line has no service. sortIndex is written
 * unchanged, but rows are ordered by createdAt, so the export order does not reflect sortIndex.
 */
internal fun List<AppointmentServiceLine>.toAppointmentServiceLineBackupDtos(timestamps: TimestampEncoder): List<AppointmentServiceLineBackupDto> =
    sortedForBackup(this, AppointmentServiceLine::createdAt, AppointmentServiceLine::id, timestamps).map { line ->
        AppointmentServiceLineBackupDto(
            id = line.id.toBackupString(),
            appointmentId = line.appointmentId.toBackupString(),
            serviceId = line.serviceId?.toBackupString(),
            title = line.title,
            durationMinutes = line.durationMinutes,
            priceMinor = line.priceMinor,
            sortIndex = line.sortIndex,
            createdAt = timestamps.required(line.createdAt, BackupExportCollection.APPOINTMENT_SERVICE_LINES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(line.updatedAt, BackupExportCollection.APPOINTMENT_SERVICE_LINES, BackupExportTimestampField.UPDATED_AT),
        )
    }

/**
 * startsAt and endsAt are both required timestamps, even for all-day blocks. timeZoneIdentifier is
 * passed through as stored.
 */
internal fun List<CalendarBlock>.toCalendarBlockBackupDtos(timestamps: TimestampEncoder): List<CalendarBlockBackupDto> =
    sortedForBackup(this, CalendarBlock::createdAt, CalendarBlock::id, timestamps).map { block ->
        CalendarBlockBackupDto(
            id = block.id.toBackupString(),
            title = block.title,
            note = block.note,
            startsAt = timestamps.required(block.startsAt, BackupExportCollection.CALENDAR_BLOCKS, BackupExportTimestampField.STARTS_AT),
            endsAt = timestamps.required(block.endsAt, BackupExportCollection.CALENDAR_BLOCKS, BackupExportTimestampField.ENDS_AT),
            isAllDay = block.isAllDay,
            timeZoneIdentifier = block.timeZoneIdentifier,
            createdAt = timestamps.required(block.createdAt, BackupExportCollection.CALENDAR_BLOCKS, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(block.updatedAt, BackupExportCollection.CALENDAR_BLOCKS, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(block.deletedAt, BackupExportCollection.CALENDAR_BLOCKS, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * No row is filtered out here, so schedules with deletedAt set are exported alongside live ones;
 * the same holds for every collection.
 */
internal fun List<WorkSchedule>.toWorkScheduleBackupDtos(timestamps: TimestampEncoder): List<WorkScheduleBackupDto> =
    sortedForBackup(this, WorkSchedule::createdAt, WorkSchedule::id, timestamps).map { schedule ->
        WorkScheduleBackupDto(
            id = schedule.id.toBackupString(),
            timeZoneIdentifier = schedule.timeZoneIdentifier,
            createdAt = timestamps.required(schedule.createdAt, BackupExportCollection.WORK_SCHEDULES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(schedule.updatedAt, BackupExportCollection.WORK_SCHEDULES, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(schedule.deletedAt, BackupExportCollection.WORK_SCHEDULES, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * effectiveFromLocalDate is passed through as stored, not through the encoder, unlike the
 * calendar-day fields of packages.
 */
internal fun List<WorkScheduleVersion>.toWorkScheduleVersionBackupDtos(timestamps: TimestampEncoder): List<WorkScheduleVersionBackupDto> =
    sortedForBackup(this, WorkScheduleVersion::createdAt, WorkScheduleVersion::id, timestamps).map { version ->
        WorkScheduleVersionBackupDto(
            id = version.id.toBackupString(),
            workScheduleId = version.workScheduleId.toBackupString(),
            effectiveFromLocalDate = version.effectiveFromLocalDate,
            createdAt = timestamps.required(version.createdAt, BackupExportCollection.WORK_SCHEDULE_VERSIONS, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(version.updatedAt, BackupExportCollection.WORK_SCHEDULE_VERSIONS, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(version.deletedAt, BackupExportCollection.WORK_SCHEDULE_VERSIONS, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * weekday is written as its rawValue. startMinute and endMinute are passed through without any
 * check on their order or range.
 */
internal fun List<WorkScheduleInterval>.toWorkScheduleIntervalBackupDtos(timestamps: TimestampEncoder): List<WorkScheduleIntervalBackupDto> =
    sortedForBackup(this, WorkScheduleInterval::createdAt, WorkScheduleInterval::id, timestamps).map { interval ->
        WorkScheduleIntervalBackupDto(
            id = interval.id.toBackupString(),
            scheduleVersionId = interval.scheduleVersionId.toBackupString(),
            weekday = interval.weekday.rawValue,
            startMinute = interval.startMinute,
            endMinute = interval.endMinute,
            createdAt = timestamps.required(interval.createdAt, BackupExportCollection.WORK_SCHEDULE_INTERVALS, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(interval.updatedAt, BackupExportCollection.WORK_SCHEDULE_INTERVALS, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(interval.deletedAt, BackupExportCollection.WORK_SCHEDULE_INTERVALS, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * localDate is passed through without encoding, and kind is written as its rawValue.
 * workScheduleId uses the same uppercase form as schedule ids.
 */
internal fun List<ScheduleDayOverride>.toScheduleDayOverrideBackupDtos(timestamps: TimestampEncoder): List<ScheduleDayOverrideBackupDto> =
    sortedForBackup(this, ScheduleDayOverride::createdAt, ScheduleDayOverride::id, timestamps).map { override ->
        ScheduleDayOverrideBackupDto(
            id = override.id.toBackupString(),
            workScheduleId = override.workScheduleId.toBackupString(),
            localDate = override.localDate,
            kind = override.kind.rawValue,
            createdAt = timestamps.required(override.createdAt, BackupExportCollection.SCHEDULE_DAY_OVERRIDES, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(override.updatedAt, BackupExportCollection.SCHEDULE_DAY_OVERRIDES, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(override.deletedAt, BackupExportCollection.SCHEDULE_DAY_OVERRIDES, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * Each interval refers to its override through dayOverrideId in uppercase form. Minutes are
 * written unchanged, and deletedAt is optional, as it is for the overrides.
 */
internal fun List<ScheduleDayOverrideInterval>.toScheduleDayOverrideIntervalBackupDtos(
    timestamps: TimestampEncoder,
): List<ScheduleDayOverrideIntervalBackupDto> =
    sortedForBackup(this, ScheduleDayOverrideInterval::createdAt, ScheduleDayOverrideInterval::id, timestamps).map { interval ->
        ScheduleDayOverrideIntervalBackupDto(
            id = interval.id.toBackupString(),
            dayOverrideId = interval.dayOverrideId.toBackupString(),
            startMinute = interval.startMinute,
            endMinute = interval.endMinute,
            createdAt = timestamps.required(interval.createdAt, BackupExportCollection.SCHEDULE_DAY_OVERRIDE_INTERVALS, BackupExportTimestampField.CREATED_AT),
            updatedAt = timestamps.required(interval.updatedAt, BackupExportCollection.SCHEDULE_DAY_OVERRIDE_INTERVALS, BackupExportTimestampField.UPDATED_AT),
            deletedAt = timestamps.optional(interval.deletedAt, BackupExportCollection.SCHEDULE_DAY_OVERRIDE_INTERVALS, BackupExportTimestampField.DELETED_AT),
        )
    }

/**
 * UUID.toString yields lowercase hex in the 8-4-4-4-12 layout, and uppercasing with Locale.ROOT
 * gives the same result under any device locale. For example, 123e4567-e89b-12d3-a456-426614174000
 * becomes 123E4567-E89B-12D3-A456-426614174000. Every id and reference in the payload goes through
 * this, so references match the ids they point to.
 */
private fun UUID.toBackupString(): String = toString().uppercase(Locale.ROOT)

// Cancellation checkpoint cadence within a large sort, in comparisons.
private const val SORT_CANCELLATION_INTERVAL = 256
