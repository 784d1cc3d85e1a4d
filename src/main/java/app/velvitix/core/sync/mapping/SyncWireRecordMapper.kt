/*
 * Turns each domain entity into its wire record, almost always by copying fields one for one, and
 * builds a whole package's record list in a fixed order of entity types. Package-day instants are
 * checked by requirePackageDay and reduced to their UTC calendar day. Stored local-date strings
 * are parsed by localDate, and both failures become SyncWireMappingException tagged with the
 * owning entity's id. An appointment carries its service lines inside its record, sorted and
 * checked for orphans and duplicate ids. toWireRecords groups and checks every service line before
 * converting anything, and any throw ends the call without a partial list.
 */
package app.velvitix.core.sync.mapping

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
import app.velvitix.core.sync.wire.SyncAppointmentServiceLineRecord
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
import java.time.ZoneOffset
import java.util.UUID

/**
 * Converts domain entities into sync wire records.
 *
 * Package days and stored local dates are validated against their canonical
 * form instead of being coerced.
 */
object SyncWireRecordMapper {

    /**
     * Plain field copy with no validation, so any value the domain holds goes onto the wire
     * unchanged.
     */
    fun toWireRecord(client: Client): SyncClientRecord = SyncClientRecord(
        id = client.id,
        name = client.name,
        phone = client.phone,
        importantInfo = client.importantInfo,
        note = client.note,
        birthday = client.birthday,
        source = client.source,
        createdAt = client.createdAt,
        updatedAt = client.updatedAt,
        archivedAt = client.archivedAt,
    )

    /**
     * Plain field copy; duration and price are passed through without range checks.
     */
    fun toWireRecord(service: Service): SyncServiceRecord = SyncServiceRecord(
        id = service.id,
        title = service.title,
        defaultDurationMinutes = service.defaultDurationMinutes,
        defaultPriceMinor = service.defaultPriceMinor,
        createdAt = service.createdAt,
        updatedAt = service.updatedAt,
        archivedAt = service.archivedAt,
    )

    /**
     * Plain field copy; timeZoneIdentifier is not parsed or checked here.
     */
    fun toWireRecord(schedule: WorkSchedule): SyncWorkScheduleRecord = SyncWorkScheduleRecord(
        id = schedule.id,
        timeZoneIdentifier = schedule.timeZoneIdentifier,
        createdAt = schedule.createdAt,
        updatedAt = schedule.updatedAt,
        deletedAt = schedule.deletedAt,
    )

    /**
     * effectiveFromLocalDate is stored as a string and must parse through localDate, and a bad
     * value fails with this version's id.
     */
    fun toWireRecord(version: WorkScheduleVersion): SyncWorkScheduleVersionRecord =
        SyncWorkScheduleVersionRecord(
            id = version.id,
            workScheduleId = version.workScheduleId,
            effectiveFromLocalDate = localDate(version.effectiveFromLocalDate, version.id),
            createdAt = version.createdAt,
            updatedAt = version.updatedAt,
            deletedAt = version.deletedAt,
        )

    /**
     * Plain field copy; startMinute and endMinute are not checked against each other or against a
     * range here.
     */
    fun toWireRecord(interval: WorkScheduleInterval): SyncWorkScheduleIntervalRecord =
        SyncWorkScheduleIntervalRecord(
            id = interval.id,
            scheduleVersionId = interval.scheduleVersionId,
            weekday = interval.weekday,
            startMinute = interval.startMinute,
            endMinute = interval.endMinute,
            createdAt = interval.createdAt,
            updatedAt = interval.updatedAt,
            deletedAt = interval.deletedAt,
        )

    /**
     * The override's localDate string is parsed, and a bad value fails with the override's id, not
     * its schedule's.
     */
    fun toWireRecord(override: ScheduleDayOverride): SyncScheduleDayOverrideRecord =
        SyncScheduleDayOverrideRecord(
            id = override.id,
            workScheduleId = override.workScheduleId,
            localDate = localDate(override.localDate, override.id),
            kind = override.kind,
            createdAt = override.createdAt,
            updatedAt = override.updatedAt,
            deletedAt = override.deletedAt,
        )

    /**
     * Plain field copy linking the interval to its day override through dayOverrideId.
     */
    fun toWireRecord(interval: ScheduleDayOverrideInterval): SyncScheduleDayOverrideIntervalRecord =
        SyncScheduleDayOverrideIntervalRecord(
            id = interval.id,
            dayOverrideId = interval.dayOverrideId,
            startMinute = interval.startMinute,
            endMinute = interval.endMinute,
            createdAt = interval.createdAt,
            updatedAt = interval.updatedAt,
            deletedAt = interval.deletedAt,
        )

    /**
     * Plain field copy; startsAt and endsAt are not compared and isAllDay does not change them.
     */
    fun toWireRecord(block: CalendarBlock): SyncCalendarBlockRecord = SyncCalendarBlockRecord(
        id = block.id,
        title = block.title,
        note = block.note,
        startsAt = block.startsAt,
        endsAt = block.endsAt,
        isAllDay = block.isAllDay,
        timeZoneIdentifier = block.timeZoneIdentifier,
        createdAt = block.createdAt,
        updatedAt = block.updatedAt,
        deletedAt = block.deletedAt,
    )

    /**
     * Arguments are positional, so their order must match the SyncClientPackageRecord constructor.
     * Each of the three optional days stays null when absent and is otherwise checked. All three
     * report the package id, so the exception does not say which day failed.
     */
    fun toWireRecord(clientPackage: ClientPackage): SyncClientPackageRecord = SyncClientPackageRecord(
        clientPackage.id,
        clientPackage.clientId,
        clientPackage.title,
        clientPackage.totalUnits,
        clientPackage.priorUsedUnits,
        clientPackage.referencePriceMinor,
        clientPackage.purchasedAt?.let { requirePackageDay(it, clientPackage.id) },
        clientPackage.startsAt?.let { requirePackageDay(it, clientPackage.id) },
        clientPackage.expiresAt?.let { requirePackageDay(it, clientPackage.id) },
        clientPackage.status,
        clientPackage.createdAt,
        clientPackage.updatedAt,
    )

    /**
     * Throws [SyncWireMappingException] for an orphan line or a line id that
     * appears twice.
     */
    fun toWireRecord(
        appointment: Appointment,
        serviceLines: List<AppointmentServiceLine>,
    ): SyncAppointmentRecord {
        // The set is local to this call, so id uniqueness is checked only among this one
        // appointment's lines.
        val seenLineIds = HashSet<UUID>()
        // Lines are sorted before checking and mapping, so the embedded list follows
        // AppointmentServiceLine.ORDERING, not the caller's order. The first bad line in that
        // sorted order is the one reported.
        val children = serviceLines
            .sortedWith(AppointmentServiceLine.ORDERING)
            .map { line ->
                if (line.appointmentId != appointment.id) {
                    // Fires when a line points at another appointment. When called from
                    // toWireRecords this cannot happen, because lines are grouped by their
                    // appointmentId first.
                    throw SyncWireMappingException(
                        kind = SyncWireMappingException.Kind.ORPHAN_SERVICE_LINE,
                        entityId = line.id,
                    )
                }
                // add returns false for an id already in the set: for lines [A, B, A], the second
                // A throws DUPLICATE_SERVICE_LINE with A's id.
                if (!seenLineIds.add(line.id)) {
                    throw SyncWireMappingException(
                        kind = SyncWireMappingException.Kind.DUPLICATE_SERVICE_LINE,
                        entityId = line.id,
                    )
                }
                // After the orphan check, line.appointmentId always equals appointment.id here.
                SyncAppointmentServiceLineRecord(
                    id = line.id,
                    appointmentId = line.appointmentId,
                    serviceId = line.serviceId,
                    title = line.title,
                    durationMinutes = line.durationMinutes,
                    priceMinor = line.priceMinor,
                    sortIndex = line.sortIndex,
                    createdAt = line.createdAt,
                    updatedAt = line.updatedAt,
                )
            }

        // The appointment's own fields are copied unchecked; only the embedded lines were
        // validated above.
        return SyncAppointmentRecord(
            id = appointment.id,
            clientId = appointment.clientId,
            startsAt = appointment.startsAt,
            durationMinutes = appointment.durationMinutes,
            serviceName = appointment.serviceName,
            priceMinor = appointment.priceMinor,
            note = appointment.note,
            plannedPackageId = appointment.plannedPackageId,
            seriesId = appointment.seriesId,
            status = appointment.status,
            createdAt = appointment.createdAt,
            updatedAt = appointment.updatedAt,
            deletedAt = appointment.deletedAt,
            serviceLines = children,
        )
    }

    /**
     * usedAt is required and is always checked as a package day, unlike the optional package
     * dates. Arguments are positional and must match the record constructor's order.
     */
    fun toWireRecord(usage: PackageUsage): SyncPackageUsageRecord = SyncPackageUsageRecord(
        usage.id,
        usage.packageId,
        usage.appointmentId,
        usage.units,
        requirePackageDay(usage.usedAt, usage.id),
        usage.note,
        usage.createdAt,
        usage.updatedAt,
        usage.deletedAt,
    )

    /**
     * reversesEntryId is copied without checking that the target exists.
     * SyncPersistenceApplyOrdering later uses it to place this entry after the one it reverses
     * when both are in the same package.
     */
    fun toWireRecord(entry: ClientLedgerEntry): SyncClientLedgerEntryRecord =
        SyncClientLedgerEntryRecord(
            id = entry.id,
            clientId = entry.clientId,
            kind = entry.kind,
            balanceDeltaMinor = entry.balanceDeltaMinor,
            currencyCode = entry.currencyCode,
            occurredAt = entry.occurredAt,
            title = entry.title,
            note = entry.note,
            appointmentId = entry.appointmentId,
            packageId = entry.packageId,
            reversesEntryId = entry.reversesEntryId,
            metadataJson = entry.metadataJson,
            createdAt = entry.createdAt,
            updatedAt = entry.updatedAt,
            voidedAt = entry.voidedAt,
        )

    /**
     * replacesExpenseId is copied unchecked; the apply ordering places this expense after the
     * replaced one when both are present.
     */
    fun toWireRecord(expense: Expense): SyncExpenseRecord = SyncExpenseRecord(
        id = expense.id,
        title = expense.title,
        amountMinor = expense.amountMinor,
        currencyCode = expense.currencyCode,
        occurredAt = expense.occurredAt,
        note = expense.note,
        replacesExpenseId = expense.replacesExpenseId,
        createdAt = expense.createdAt,
        updatedAt = expense.updatedAt,
        voidedAt = expense.voidedAt,
    )

    /**
     * Converts a whole package's entity graph at once. Every service line is
     * checked against the given appointments before anything is produced.
     */
    @Throws(SyncWireMappingException::class)
    fun toWireRecords(
        clients: List<Client>,
        services: List<Service>,
        workSchedules: List<WorkSchedule>,
        workScheduleVersions: List<WorkScheduleVersion>,
        workScheduleIntervals: List<WorkScheduleInterval>,
        scheduleDayOverrides: List<ScheduleDayOverride>,
        scheduleDayOverrideIntervals: List<ScheduleDayOverrideInterval>,
        calendarBlocks: List<CalendarBlock>,
        clientPackages: List<ClientPackage>,
        appointments: List<Appointment>,
        appointmentServiceLines: List<AppointmentServiceLine>,
        packageUsages: List<PackageUsage>,
        clientLedgerEntries: List<ClientLedgerEntry>,
        expenses: List<Expense>,
    ): List<SyncWireRecord> {
        // Ids of the appointments in this package, used to reject lines whose appointment is not
        // being sent.
        val appointmentIds = appointments.mapTo(HashSet()) { it.id }
        // Groups lines per appointment in input order; toWireRecord re-sorts each group, so this
        // order does not reach the wire.
        val linesByAppointment = HashMap<UUID, MutableList<AppointmentServiceLine>>()
        // Runs over every line before any record is built, so an orphan fails the whole call even
        // if it would come after bad dates elsewhere. For example, a line whose appointmentId
        // matches none of the appointments throws ORPHAN_SERVICE_LINE with the line's id.
        for (line in appointmentServiceLines) {
            if (line.appointmentId !in appointmentIds) {
                throw SyncWireMappingException(
                    kind = SyncWireMappingException.Kind.ORPHAN_SERVICE_LINE,
                    entityId = line.id,
                )
            }
            linesByAppointment.getOrPut(line.appointmentId) { mutableListOf() }.add(line)
        }

        // Records are emitted by type in this fixed sequence, keeping each list's input order.
        // Self-references within a type are left to SyncPersistenceApplyOrdering.
        return buildList {
            clients.forEach { add(toWireRecord(it)) }
            services.forEach { add(toWireRecord(it)) }
            workSchedules.forEach { add(toWireRecord(it)) }
            workScheduleVersions.forEach { add(toWireRecord(it)) }
            workScheduleIntervals.forEach { add(toWireRecord(it)) }
            scheduleDayOverrides.forEach { add(toWireRecord(it)) }
            scheduleDayOverrideIntervals.forEach { add(toWireRecord(it)) }
            calendarBlocks.forEach { add(toWireRecord(it)) }
            clientPackages.forEach { add(toWireRecord(it)) }
            // An appointment with no lines in the map gets an empty list, so it still produces a
            // record with no service lines.
            appointments.forEach { appointment ->
                add(toWireRecord(appointment, linesByAppointment[appointment.id] ?: emptyList()))
            }
            packageUsages.forEach { add(toWireRecord(it)) }
            clientLedgerEntries.forEach { add(toWireRecord(it)) }
            expenses.forEach { add(toWireRecord(it)) }
        }
    }

    /**
     * Rejects an instant that is not a canonical package day instead of
     * coercing it to a day.
     */
    private fun requirePackageDay(value: Instant, entityId: UUID): LocalDate {
        // An instant that fails the DomainTime check throws NON_CANONICAL_PACKAGE_DAY with the
        // owning entity's id; it is never rounded.
        if (!DomainTime.isCanonicalPackageDay(value)) {
            throw SyncWireMappingException(
                kind = SyncWireMappingException.Kind.NON_CANONICAL_PACKAGE_DAY,
                entityId = entityId,
            )
        }
        // The day is read at the fixed UTC offset, so the result does not depend on the device's
        // zone.
        return value.atZone(ZoneOffset.UTC).toLocalDate()
    }

    /**
     * Parses a stored work-schedule or override local date instead of
     * treating the column as already trusted.
     */
    private fun localDate(value: String, entityId: UUID): LocalDate = try {
        // A value the parser rejects surfaces as SyncWireException, which is caught below.
        SyncWireCalendarDay.parse(value, "mapper")
    } catch (exception: SyncWireException) {
        // The parser's exception is not attached as the cause, so only the kind and the entity id
        // leave this method.
        throw SyncWireMappingException(
            kind = SyncWireMappingException.Kind.NON_CANONICAL_LOCAL_DATE,
            entityId = entityId,
        )
    }
}
