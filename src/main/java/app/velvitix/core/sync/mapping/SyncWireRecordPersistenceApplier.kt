/*
 * Turns each incoming sync wire record into a database row. Each record is rebuilt through its
 * domain factory, checked against SyncWireRecordMapper's output for that model, converted by the
 * entity mappers, and written by id. apply sorts a batch with SyncPersistenceApplyOrdering, then
 * sends each record through applyOne to the method for its type. Every per-type method uses the
 * same helpers: invalid, requireRoundTrip, mapped and upsert. So any rejection or failed write
 * surfaces as a SyncWireRecordApplicationException carrying the entity id and a kind. Appointments
 * also reconcile their child service-line rows, so the local lines end up matching the incoming
 * set.
 */
package app.velvitix.core.sync.mapping

import app.velvitix.core.data.mapper.toEntity
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.database.VelvitixDatabase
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
import app.velvitix.core.domain.time.DomainTime
import app.velvitix.core.sync.wire.SyncAppointmentRecord
import app.velvitix.core.sync.wire.SyncCalendarBlockRecord
import app.velvitix.core.sync.wire.SyncClientLedgerEntryRecord
import app.velvitix.core.sync.wire.SyncClientPackageRecord
import app.velvitix.core.sync.wire.SyncClientRecord
import app.velvitix.core.sync.wire.SyncExpenseRecord
import app.velvitix.core.sync.wire.SyncPackageUsageRecord
import app.velvitix.core.sync.wire.SyncScheduleDayOverrideIntervalRecord
import app.velvitix.core.sync.wire.SyncScheduleDayOverrideRecord
import app.velvitix.core.sync.wire.SyncServiceRecord
import app.velvitix.core.sync.wire.SyncWireCalendarDay
import app.velvitix.core.sync.wire.SyncWireException
import app.velvitix.core.sync.wire.SyncWireRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleIntervalRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleVersionRecord
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/**
 * Persistence-local application of sync wire records.
 *
 * Records are applied in dependency order; each one is rebuilt as a domain
 * model, checked to round-trip back to the same wire record, mapped through
 * the persistence mappers and upserted by id.
 *
 * This applier does not synthesize missing parents or lifecycle side effects.
 */
internal class SyncWireRecordPersistenceApplier(
    private val database: VelvitixDatabase,
) {
    /**
     * Records are applied one after another with no rollback in this method. If one record throws,
     * the loop stops, and rows already written for earlier records stay written unless the caller
     * runs this inside a transaction.
     */
    suspend fun apply(records: List<SyncWireRecord>) {
        SyncPersistenceApplyOrdering.ordered(records).forEach { record ->
            applyOne(record)
        }
    }

    /**
     * Applies a single record exactly as given, with no reordering. Callers that use this directly
     * decide for themselves whether parents are written before children.
     */
    suspend fun applyOne(record: SyncWireRecord) {
        when (record) {
            is SyncClientRecord -> applyClient(record)
            is SyncServiceRecord -> applyService(record)
            is SyncWorkScheduleRecord -> applyWorkSchedule(record)
            is SyncWorkScheduleVersionRecord -> applyWorkScheduleVersion(record)
            is SyncWorkScheduleIntervalRecord -> applyWorkScheduleInterval(record)
            is SyncScheduleDayOverrideRecord -> applyScheduleDayOverride(record)
            is SyncScheduleDayOverrideIntervalRecord -> applyScheduleDayOverrideInterval(record)
            is SyncCalendarBlockRecord -> applyCalendarBlock(record)
            is SyncClientPackageRecord -> applyClientPackage(record)
            is SyncAppointmentRecord -> applyAppointment(record)
            is SyncPackageUsageRecord -> applyPackageUsage(record)
            is SyncClientLedgerEntryRecord -> applyClientLedgerEntry(record)
            is SyncExpenseRecord -> applyExpense(record)
        }
    }

    /**
     * Follows the same steps as the other apply methods. First the record is rebuilt through the
     * domain factory. A null from createOrNull means the fields were rejected, and invalid then
     * throws INVALID_RECORD with the record's id before anything touches the database.
     */
    private suspend fun applyClient(record: SyncClientRecord) {
        val client = Client.createOrNull(
            id = record.id,
            name = record.name,
            phone = record.phone,
            importantInfo = record.importantInfo,
            note = record.note,
            birthday = record.birthday,
            source = record.source,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            archivedAt = record.archivedAt,
        ) ?: invalid(record.id)
        // The rebuilt model is mapped back to wire form and compared with the incoming record. Any
        // field that the factory or mapper changes or drops makes the two unequal, so the record
        // is rejected rather than stored in altered form.
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(client))
        // Entity conversion happens inside the insert and update lambdas, so it runs only after
        // the lookup. A mapping Failure at that point still throws INVALID_RECORD with the record
        // id.
        upsert(
            id = record.id,
            find = { database.clientDao().getById(it) },
            insert = { database.clientDao().insert(client.toEntity().mapped(record.id)) },
            update = { database.clientDao().update(client.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyService(record: SyncServiceRecord) {
        val service = Service.createOrNull(
            id = record.id,
            title = record.title,
            defaultDurationMinutes = record.defaultDurationMinutes,
            defaultPriceMinor = record.defaultPriceMinor,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            archivedAt = record.archivedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(service))
        upsert(
            id = record.id,
            find = { database.serviceDao().getById(it) },
            insert = { database.serviceDao().insert(service.toEntity().mapped(record.id)) },
            update = { database.serviceDao().update(service.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyWorkSchedule(record: SyncWorkScheduleRecord) {
        val schedule = WorkSchedule.createOrNull(
            id = record.id,
            timeZoneIdentifier = record.timeZoneIdentifier,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(schedule))
        // Inserts go through insertForSyncApplication, while updates use the ordinary update. Work
        // schedules, work schedule versions and day overrides use this pairing; client ledger
        // entries instead have the sync-specific call on the update side.
        upsert(
            id = record.id,
            find = { database.workScheduleDao().getById(it) },
            insert = { database.workScheduleDao().insertForSyncApplication(schedule.toEntity().mapped(record.id)) },
            update = { database.workScheduleDao().update(schedule.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyWorkScheduleVersion(record: SyncWorkScheduleVersionRecord) {
        // The domain factory receives the effective date as a string produced by canonicalDay, not
        // the record's LocalDate. If that formatting fails, the record is rejected as
        // INVALID_RECORD.
        val version = WorkScheduleVersion.createOrNull(
            id = record.id,
            workScheduleId = record.workScheduleId,
            effectiveFromLocalDate = record.effectiveFromLocalDate.canonicalDay(record.id),
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(version))
        upsert(
            id = record.id,
            find = { database.workScheduleVersionDao().getById(it) },
            insert = { database.workScheduleVersionDao().insertForSyncApplication(version.toEntity().mapped(record.id)) },
            update = { database.workScheduleVersionDao().update(version.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyWorkScheduleInterval(record: SyncWorkScheduleIntervalRecord) {
        val interval = WorkScheduleInterval.createOrNull(
            id = record.id,
            scheduleVersionId = record.scheduleVersionId,
            weekday = record.weekday,
            startMinute = record.startMinute,
            endMinute = record.endMinute,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(interval))
        upsert(
            id = record.id,
            find = { database.workScheduleIntervalDao().getById(it) },
            insert = { database.workScheduleIntervalDao().insert(interval.toEntity().mapped(record.id)) },
            update = { database.workScheduleIntervalDao().update(interval.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyScheduleDayOverride(record: SyncScheduleDayOverrideRecord) {
        // Like the version record, the override's LocalDate is formatted by canonicalDay before
        // the factory sees it. A date the formatter refuses ends the apply with INVALID_RECORD.
        val override = ScheduleDayOverride.createOrNull(
            id = record.id,
            workScheduleId = record.workScheduleId,
            localDate = record.localDate.canonicalDay(record.id),
            kind = record.kind,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(override))
        upsert(
            id = record.id,
            find = { database.scheduleDayOverrideDao().getById(it) },
            insert = { database.scheduleDayOverrideDao().insertForSyncApplication(override.toEntity().mapped(record.id)) },
            update = { database.scheduleDayOverrideDao().update(override.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyScheduleDayOverrideInterval(record: SyncScheduleDayOverrideIntervalRecord) {
        val interval = ScheduleDayOverrideInterval.createOrNull(
            id = record.id,
            dayOverrideId = record.dayOverrideId,
            startMinute = record.startMinute,
            endMinute = record.endMinute,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(interval))
        upsert(
            id = record.id,
            find = { database.scheduleDayOverrideIntervalDao().getById(it) },
            insert = { database.scheduleDayOverrideIntervalDao().insert(interval.toEntity().mapped(record.id)) },
            update = { database.scheduleDayOverrideIntervalDao().update(interval.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyCalendarBlock(record: SyncCalendarBlockRecord) {
        val block = CalendarBlock.createOrNull(
            id = record.id,
            title = record.title,
            note = record.note,
            startsAt = record.startsAt,
            endsAt = record.endsAt,
            isAllDay = record.isAllDay,
            timeZoneIdentifier = record.timeZoneIdentifier,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(block))
        upsert(
            id = record.id,
            find = { database.calendarBlockDao().getById(it) },
            insert = { database.calendarBlockDao().insert(block.toEntity().mapped(record.id)) },
            update = { database.calendarBlockDao().update(block.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyClientPackage(record: SyncClientPackageRecord) {
        // The unnamed DomainTime.PACKAGE_DAY_ZONE argument is positional and sits in the factory's
        // fifth parameter slot. Purchase, start and expiry days become the instant their day
        // begins in that zone. Null days stay null.
        val clientPackage = ClientPackage.createOrNull(
            id = record.id,
            clientId = record.clientId,
            title = record.title,
            totalUnits = record.totalUnits,
            DomainTime.PACKAGE_DAY_ZONE,
            priorUsedUnits = record.priorUsedUnits,
            referencePriceMinor = record.referencePriceMinor,
            purchasedAt = record.purchasedAt?.packageDay(),
            startsAt = record.startsAt?.packageDay(),
            expiresAt = record.expiresAt?.packageDay(),
            status = record.status,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(clientPackage))
        // Unlike most other types, the entity is built once before the lookup. A mapping failure
        // therefore throws before any DAO call, and the same zone used to build the model is
        // passed to toEntity.
        val entity = clientPackage.toEntity(DomainTime.PACKAGE_DAY_ZONE).mapped(record.id)
        upsert(
            id = record.id,
            find = { database.clientPackageDao().getById(it) },
            insert = { database.clientPackageDao().insert(entity) },
            update = { database.clientPackageDao().update(entity) },
        )
    }

    private suspend fun applyAppointment(record: SyncAppointmentRecord) {
        // Appointments are applied in order: header, then all service lines, then a round-trip
        // check over both. Only after that are rows written: the appointment row first, then the
        // lines.
        val appointment = Appointment.createOrNull(
            id = record.id,
            clientId = record.clientId,
            startsAt = record.startsAt,
            durationMinutes = record.durationMinutes,
            serviceName = record.serviceName,
            priceMinor = record.priceMinor,
            note = record.note,
            plannedPackageId = record.plannedPackageId,
            seriesId = record.seriesId,
            status = record.status,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        // Every line must pass its own factory. One rejected line makes the whole record fail with
        // that line's id, and because this happens before any write, neither the appointment nor
        // its lines are touched.
        val serviceLines = record.serviceLines.map { line ->
            AppointmentServiceLine.createOrNull(
                id = line.id,
                appointmentId = line.appointmentId,
                serviceId = line.serviceId,
                title = line.title,
                durationMinutes = line.durationMinutes,
                priceMinor = line.priceMinor,
                sortIndex = line.sortIndex,
                createdAt = line.createdAt,
                updatedAt = line.updatedAt,
            ) ?: invalid(line.id)
        }
        // The round trip covers the appointment together with its lines. A line that the factory
        // alters, or a change the mapper makes to the list, therefore rejects the whole
        // appointment record.
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(appointment, serviceLines))
        // The appointment row is written before any service line, so the lines written below
        // always have their parent row present.
        upsert(
            id = record.id,
            find = { database.appointmentDao().getById(it) },
            insert = { database.appointmentDao().insert(appointment.toEntity().mapped(record.id)) },
            update = { database.appointmentDao().update(appointment.toEntity().mapped(record.id)) },
        )
        val dao = database.appointmentServiceLineDao()
        // Local service lines missing from the incoming record are removed before the rest are upserted.
        val incomingLineIds = serviceLines.map { it.id }.toSet()
        // Deletion is decided by id alone. An incoming record with an empty serviceLines list
        // removes every local line for this appointment. For example, with local lines A and B and
        // incoming lines B and C, A is deleted, B is updated and C is inserted.
        dao.getForAppointment(record.id).forEach { local ->
            if (local.id !in incomingLineIds) dao.delete(local)
        }
        // Each line goes through the same find/insert/update flow as top-level records. Inside
        // these plain lambdas, this refers to the applier instance, and that is what the line
        // helpers receive.
        serviceLines.forEach { line ->
            upsert(
                id = line.id,
                find = { findAppointmentLine(dao, it) },
                insert = { insertAppointmentLine(dao, this, line) },
                update = { updateAppointmentLine(dao, this, line) },
            )
        }
    }

    private suspend fun applyPackageUsage(record: SyncPackageUsageRecord) {
        // usedAt is required here, unlike the nullable package dates. It becomes the start of that
        // day in PACKAGE_DAY_ZONE before the factory sees it.
        val usage = PackageUsage.createOrNull(
            id = record.id,
            packageId = record.packageId,
            appointmentId = record.appointmentId,
            units = record.units,
            usedAt = record.usedAt.packageDay(),
            note = record.note,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            deletedAt = record.deletedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(usage))
        upsert(
            id = record.id,
            find = { database.packageUsageDao().getById(it) },
            insert = { database.packageUsageDao().insert(usage.toEntity().mapped(record.id)) },
            update = { database.packageUsageDao().update(usage.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyClientLedgerEntry(record: SyncClientLedgerEntryRecord) {
        val entry = ClientLedgerEntry.createOrNull(
            id = record.id,
            clientId = record.clientId,
            kind = record.kind,
            balanceDeltaMinor = record.balanceDeltaMinor,
            currencyCode = record.currencyCode,
            occurredAt = record.occurredAt,
            title = record.title,
            note = record.note,
            appointmentId = record.appointmentId,
            packageId = record.packageId,
            reversesEntryId = record.reversesEntryId,
            metadataJson = record.metadataJson,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            voidedAt = record.voidedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(entry))
        // Inserts use the plain DAO insert, but updates go through updateForSyncApplication. Its
        // row count is still checked by upsert like any other update.
        upsert(
            id = record.id,
            find = { database.clientLedgerEntryDao().getById(it) },
            insert = { database.clientLedgerEntryDao().insert(entry.toEntity().mapped(record.id)) },
            update = { database.clientLedgerEntryDao().updateForSyncApplication(entry.toEntity().mapped(record.id)) },
        )
    }

    private suspend fun applyExpense(record: SyncExpenseRecord) {
        val expense = Expense.createOrNull(
            id = record.id,
            title = record.title,
            amountMinor = record.amountMinor,
            currencyCode = record.currencyCode,
            occurredAt = record.occurredAt,
            note = record.note,
            replacesExpenseId = record.replacesExpenseId,
            createdAt = record.createdAt,
            updatedAt = record.updatedAt,
            voidedAt = record.voidedAt,
        ) ?: invalid(record.id)
        requireRoundTrip(record, SyncWireRecordMapper.toWireRecord(expense))
        upsert(
            id = record.id,
            find = { database.expenseDao().getById(it) },
            insert = { database.expenseDao().insert(expense.toEntity().mapped(record.id)) },
            update = { database.expenseDao().update(expense.toEntity().mapped(record.id)) },
        )
    }

    /**
     * The lookup and the write are separate calls, so nothing here makes them atomic. If find
     * returns null, the row is inserted and insert's outcome is not checked here. Otherwise update
     * must report exactly one affected row. A count of 0, for example when the row disappeared
     * between the lookup and the update, or any count above 1, throws WRITE_FAILED with the id.
     */
    private suspend fun <Entity> upsert(
        id: UUID,
        find: suspend (UUID) -> Entity?,
        insert: suspend () -> Unit,
        update: suspend () -> Int,
    ) {
        if (find(id) == null) {
            insert()
        } else if (update() != 1) {
            throw SyncWireRecordApplicationException(
                kind = SyncWireRecordApplicationException.Kind.WRITE_FAILED,
                entityId = id,
            )
        }
    }

    /**
     * Unwraps a mapper result for use in the insert and update lambdas. On Failure, whatever the
     * failure carries is dropped, and only the given id is reported, as INVALID_RECORD. For
     * appointment lines, callers pass the line id rather than the parent record's id.
     */
    internal fun <Entity> EntityMappingResult<Entity>.mapped(id: UUID): Entity =
        when (this) {
            is EntityMappingResult.Success -> value
            is EntityMappingResult.Failure -> invalid(id)
        }

    /**
     * The comparison uses the records' equals through !=. Rejections are reported with the
     * incoming record's id and the RECORD_DOES_NOT_ROUND_TRIP kind.
     */
    private fun requireRoundTrip(
        incoming: SyncWireRecord,
        reconstructed: SyncWireRecord,
    ) {
        if (incoming != reconstructed) {
            throw SyncWireRecordApplicationException(
                kind = SyncWireRecordApplicationException.Kind.RECORD_DOES_NOT_ROUND_TRIP,
                entityId = incoming.id,
            )
        }
    }

    /**
     * Converts a calendar day into the instant at which that day begins in PACKAGE_DAY_ZONE. Used
     * for every package and usage date before it reaches a factory.
     */
    private fun LocalDate.packageDay(): Instant = atStartOfDay(DomainTime.PACKAGE_DAY_ZONE).toInstant()

    /**
     * Turns the formatter's SyncWireException into this class's INVALID_RECORD error for the
     * owning entity. Callers therefore only ever see SyncWireRecordApplicationException.
     */
    private fun LocalDate.canonicalDay(entityId: UUID): String =
        try {
            SyncWireCalendarDay.format(this, "applier")
        } catch (e: SyncWireException) {
            invalid(entityId)
        }

    /**
     * Returns Nothing, so it can follow ?: and fill a when branch while the expression keeps its
     * non-null type. Every rejection of bad input in this class goes through here.
     */
    private fun invalid(entityId: UUID): Nothing =
        throw SyncWireRecordApplicationException(
            kind = SyncWireRecordApplicationException.Kind.INVALID_RECORD,
            entityId = entityId,
        )
}
