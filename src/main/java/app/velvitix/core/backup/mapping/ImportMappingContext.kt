/*
 * Turns decoded backup DTOs into database entities for import and orders self-referencing records
 * so that each follows the record it targets. Each map method parses ids, timestamps and raw enum
 * values, passes them to the domain model's createOrNull, and then converts the model to an
 * entity. Any failure throws BackupImportAbort with the collection and record index, so a single
 * bad record stops the whole import instead of being skipped. mapRecords drives a mapper over a
 * list, and targetFirst sorts a list before it is mapped or stored. Both call
 * cancellationCheckpoint repeatedly, and the schema version decides how package days are parsed.
 */
package app.velvitix.core.backup.mapping

import app.velvitix.core.backup.codec.BackupCalendarDayCodec
import app.velvitix.core.backup.codec.BackupTimestampCodec
import app.velvitix.core.backup.codec.BackupTimestampResult
import app.velvitix.core.backup.dto.AppointmentBackupDto
import app.velvitix.core.backup.dto.AppointmentServiceLineBackupDto
import app.velvitix.core.backup.dto.BackupEnvelope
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
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.mapper.toEntity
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
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.CalendarBlock
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.ScheduleDayOverride
import app.velvitix.core.domain.model.ScheduleDayOverrideInterval
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.Service
import app.velvitix.core.domain.model.WorkSchedule
import app.velvitix.core.domain.model.WorkScheduleInterval
import app.velvitix.core.domain.model.WorkScheduleVersion
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.util.PriorityQueue
import java.util.UUID

/**
 * cancellationCheckpoint is called before each record and on each step of the graph sort, so any
 * exception it throws stops the work at that point. sourceSchemaVersion is read only through
 * BackupEnvelope.usesCanonicalPackageDays, which selects how package days and package-usage
 * deletion times are read.
 */
internal class ImportMappingContext(
    private val cancellationCheckpoint: () -> Unit,
    private val sourceSchemaVersion: Int
) {
    /**
     * Arguments are evaluated left to right, so the first field that fails to parse throws with
     * its own reason before createOrNull runs. A malformed id is therefore reported as
     * INVALID_IDENTIFIER even if the timestamps are also bad. A null birthday or archivedAt stays
     * null, but a present, malformed one aborts the record.
     */
    fun mapClient(
        dto: ClientBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): ClientEntity = mapDomain(
        collection,
        index,
        Client.createOrNull(
            id = uuid(dto.id, collection, index),
            name = dto.name,
            phone = dto.phone,
            importantInfo = dto.importantInfo,
            note = dto.note,
            birthday = optionalTimestamp(dto.birthday, collection, index),
            source = dto.source,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            archivedAt = optionalTimestamp(dto.archivedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * An unknown status string aborts with UNKNOWN_RAW_VALUE through the elvis, because
     * invalidRecord returns Nothing. It is checked only after id, clientId and startsAt parse, so
     * an earlier bad field hides it. plannedPackageId and seriesId may be absent, but if present
     * they must be valid UUIDs.
     */
    fun mapAppointment(
        dto: AppointmentBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): AppointmentEntity = mapDomain(
        collection,
        index,
        Appointment.createOrNull(
            id = uuid(dto.id, collection, index),
            clientId = uuid(dto.clientId, collection, index),
            startsAt = timestamp(dto.startsAt, collection, index),
            durationMinutes = dto.durationMinutes,
            serviceName = dto.serviceName,
            priceMinor = dto.priceMinor,
            note = dto.note,
            plannedPackageId = optionalUuid(dto.plannedPackageId, collection, index),
            seriesId = optionalUuid(dto.seriesId, collection, index),
            status = AppointmentStatus.fromRawValue(dto.status)
                ?: invalidRecord(collection, index, BackupImportRecordFailureReason.UNKNOWN_RAW_VALUE),
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = optionalTimestamp(dto.deletedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * The three day fields go through package-day parsing, while createdAt and updatedAt stay full
     * timestamps. PACKAGE_DAY_ZONE is passed to both createOrNull and toEntity, so both steps use
     * the same zone.
     */
    fun mapClientPackage(
        dto: ClientPackageBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): ClientPackageEntity = mapDomain(
        collection,
        index,
        ClientPackage.createOrNull(
            id = uuid(dto.id, collection, index),
            clientId = uuid(dto.clientId, collection, index),
            title = dto.title,
            totalUnits = dto.totalUnits,
            zoneId = DomainTime.PACKAGE_DAY_ZONE,
            priorUsedUnits = dto.priorUsedUnits,
            referencePriceMinor = dto.referencePriceMinor,
            purchasedAt = optionalPackageDay(dto.purchasedAt, collection, index),
            startsAt = optionalPackageDay(dto.startsAt, collection, index),
            expiresAt = optionalPackageDay(dto.expiresAt, collection, index),
            status = ClientPackageStatus.fromRawValue(dto.status)
                ?: invalidRecord(collection, index, BackupImportRecordFailureReason.UNKNOWN_RAW_VALUE),
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index)
        )
    ) { it.toEntity(DomainTime.PACKAGE_DAY_ZONE) }

    /**
     * usedAt is parsed by packageDay, so its format depends on sourceSchemaVersion.
     */
    fun mapPackageUsage(
        dto: PackageUsageBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): PackageUsageEntity = mapDomain(
        collection,
        index,
        PackageUsage.createOrNull(
            id = uuid(dto.id, collection, index),
            packageId = uuid(dto.packageId, collection, index),
            appointmentId = uuid(dto.appointmentId, collection, index),
            units = dto.units,
            usedAt = packageDay(dto.usedAt, collection, index),
            note = dto.note,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = if (BackupEnvelope.usesCanonicalPackageDays(sourceSchemaVersion)) {
                // deletedAt is read only from backups that use canonical package days.
                optionalTimestamp(dto.deletedAt, collection, index)
            } else {
                // Older backups ignore deletedAt entirely, so even a malformed value there cannot
                // abort the record.
                null
            }
        )
    ) { it.toEntity() }


    /**
     * The three optional references are parsed independently; any one of them that is present but
     * malformed aborts with INVALID_IDENTIFIER. metadataJson is passed through unparsed, and
     * checking it is left to createOrNull.
     */
    fun mapClientLedgerEntry(
        dto: ClientLedgerEntryBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): ClientLedgerEntryEntity = mapDomain(
        collection,
        index,
        ClientLedgerEntry.createOrNull(
            id = uuid(dto.id, collection, index),
            clientId = uuid(dto.clientId, collection, index),
            kind = ClientLedgerEntryKind.fromRawValue(dto.kind)
                ?: invalidRecord(collection, index, BackupImportRecordFailureReason.UNKNOWN_RAW_VALUE),
            balanceDeltaMinor = dto.balanceDeltaMinor,
            currencyCode = dto.currencyCode,
            occurredAt = timestamp(dto.occurredAt, collection, index),
            title = dto.title,
            note = dto.note,
            appointmentId = optionalUuid(dto.appointmentId, collection, index),
            packageId = optionalUuid(dto.packageId, collection, index),
            reversesEntryId = optionalUuid(dto.reversesEntryId, collection, index),
            metadataJson = dto.metadataJson,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            voidedAt = optionalTimestamp(dto.voidedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * replacesExpenseId and voidedAt are optional, and all other ids and times are required and
     * must parse.
     */
    fun mapExpense(
        dto: ExpenseBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): ExpenseEntity = mapDomain(
        collection,
        index,
        Expense.createOrNull(
            id = uuid(dto.id, collection, index),
            title = dto.title,
            amountMinor = dto.amountMinor,
            currencyCode = dto.currencyCode,
            occurredAt = timestamp(dto.occurredAt, collection, index),
            note = dto.note,
            replacesExpenseId = optionalUuid(dto.replacesExpenseId, collection, index),
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            voidedAt = optionalTimestamp(dto.voidedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * Only the id and the three timestamps are parsed here. Durations and prices are passed
     * unchanged and checked by createOrNull.
     */
    fun mapService(
        dto: ServiceBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): ServiceEntity = mapDomain(
        collection,
        index,
        Service.createOrNull(
            id = uuid(dto.id, collection, index),
            title = dto.title,
            defaultDurationMinutes = dto.defaultDurationMinutes,
            defaultPriceMinor = dto.defaultPriceMinor,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            archivedAt = optionalTimestamp(dto.archivedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * appointmentId is required while serviceId may be null. sortIndex is passed as given, so
     * ordering lines within an appointment is not done here.
     */
    fun mapAppointmentServiceLine(
        dto: AppointmentServiceLineBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): AppointmentServiceLineEntity = mapDomain(
        collection,
        index,
        AppointmentServiceLine.createOrNull(
            id = uuid(dto.id, collection, index),
            appointmentId = uuid(dto.appointmentId, collection, index),
            serviceId = optionalUuid(dto.serviceId, collection, index),
            title = dto.title,
            durationMinutes = dto.durationMinutes,
            priceMinor = dto.priceMinor,
            sortIndex = dto.sortIndex,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * startsAt and endsAt are both required timestamps. Whether they form a valid range is decided
     * by createOrNull, whose null result becomes INVALID_DOMAIN_MODEL.
     */
    fun mapCalendarBlock(
        dto: CalendarBlockBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): CalendarBlockEntity = mapDomain(
        collection,
        index,
        CalendarBlock.createOrNull(
            id = uuid(dto.id, collection, index),
            title = dto.title,
            note = dto.note,
            startsAt = timestamp(dto.startsAt, collection, index),
            endsAt = timestamp(dto.endsAt, collection, index),
            isAllDay = dto.isAllDay,
            timeZoneIdentifier = dto.timeZoneIdentifier,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = optionalTimestamp(dto.deletedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * Only the id and timestamps are parsed, and timeZoneIdentifier goes to createOrNull
     * unchecked.
     */
    fun mapWorkSchedule(
        dto: WorkScheduleBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): WorkScheduleEntity = mapDomain(
        collection,
        index,
        WorkSchedule.createOrNull(
            id = uuid(dto.id, collection, index),
            timeZoneIdentifier = dto.timeZoneIdentifier,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = optionalTimestamp(dto.deletedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * effectiveFromLocalDate is passed as it stands rather than through a codec, so its format is
     * validated only by createOrNull.
     */
    fun mapWorkScheduleVersion(
        dto: WorkScheduleVersionBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): WorkScheduleVersionEntity = mapDomain(
        collection,
        index,
        WorkScheduleVersion.createOrNull(
            id = uuid(dto.id, collection, index),
            workScheduleId = uuid(dto.workScheduleId, collection, index),
            effectiveFromLocalDate = dto.effectiveFromLocalDate,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = optionalTimestamp(dto.deletedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * An unknown weekday aborts with UNKNOWN_RAW_VALUE. The minute bounds are passed unchanged for
     * createOrNull to check.
     */
    fun mapWorkScheduleInterval(
        dto: WorkScheduleIntervalBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): WorkScheduleIntervalEntity = mapDomain(
        collection,
        index,
        WorkScheduleInterval.createOrNull(
            id = uuid(dto.id, collection, index),
            scheduleVersionId = uuid(dto.scheduleVersionId, collection, index),
            weekday = ScheduleWeekday.fromRawValue(dto.weekday)
                ?: invalidRecord(collection, index, BackupImportRecordFailureReason.UNKNOWN_RAW_VALUE),
            startMinute = dto.startMinute,
            endMinute = dto.endMinute,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = optionalTimestamp(dto.deletedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * localDate is passed unparsed, and an unknown kind aborts with UNKNOWN_RAW_VALUE after the
     * two ids parse.
     */
    fun mapScheduleDayOverride(
        dto: ScheduleDayOverrideBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): ScheduleDayOverrideEntity = mapDomain(
        collection,
        index,
        ScheduleDayOverride.createOrNull(
            id = uuid(dto.id, collection, index),
            workScheduleId = uuid(dto.workScheduleId, collection, index),
            localDate = dto.localDate,
            kind = ScheduleDayOverrideKind.fromRawValue(dto.kind)
                ?: invalidRecord(collection, index, BackupImportRecordFailureReason.UNKNOWN_RAW_VALUE),
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = optionalTimestamp(dto.deletedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * dayOverrideId links the interval to its parent override, and like every required id it must
     * parse as a UUID.
     */
    fun mapScheduleDayOverrideInterval(
        dto: ScheduleDayOverrideIntervalBackupDto,
        index: Int,
        collection: BackupImportCollection
    ): ScheduleDayOverrideIntervalEntity = mapDomain(
        collection,
        index,
        ScheduleDayOverrideInterval.createOrNull(
            id = uuid(dto.id, collection, index),
            dayOverrideId = uuid(dto.dayOverrideId, collection, index),
            startMinute = dto.startMinute,
            endMinute = dto.endMinute,
            createdAt = timestamp(dto.createdAt, collection, index),
            updatedAt = timestamp(dto.updatedAt, collection, index),
            deletedAt = optionalTimestamp(dto.deletedAt, collection, index)
        )
    ) { it.toEntity() }

    /**
     * The cancellation check runs before each record. index is the record's position in records
     * and is the index in any error.
     */
    fun <Dto, Entity> mapRecords(
        records: List<Dto>,
        collection: BackupImportCollection,
        mapper: (Dto, Int, BackupImportCollection) -> Entity
    ): List<Entity> = records.mapIndexed { index, record ->
        cancellationCheckpoint()
        // An exception from the mapper escapes mapIndexed, so no partial list is ever returned.
        mapper(record, index, collection)
    }

    /**
     * Orders records so that each one comes after the record its target id points to.
     * Records that are ready at the same time are taken by creation time, then by id.
     */
    fun <T> targetFirst(
        records: List<T>,
        collection: BackupImportCollection,
        id: (T) -> UUID,
        targetId: (T) -> UUID?,
        createdAt: (T) -> Instant
    ): List<T> {
        // LinkedHashMap keeps input order and detects repeated ids: put returns the earlier record
        // when a key is already present.
        val identifiers = LinkedHashMap<UUID, T>(records.size)
        records.forEach { record ->
            cancellationCheckpoint()
            // Duplicates are rejected before any ordering starts, so a repeated id aborts even
            // when the rest of the graph is sound.
            if (identifiers.put(id(record), record) != null) {
                invalidGraph(collection, BackupImportGraphFailureReason.DUPLICATE_IDENTIFIER)
            }
        }
        // Ids are compared by their string form, so equal creation times still give a
        // deterministic order across runs.
        val readyOrder = compareBy<T>(createdAt).thenBy { id(it).toString() }
        // A single queue holds all ready records, both roots and released children. A child
        // created earlier can therefore come out ahead of roots created later, rather than waiting
        // until all roots are done.
        val ready = PriorityQueue<T>(readyOrder)
        // Children are grouped by the id they target. Because ids are unique, each group is
        // released exactly once, when its target is emitted.
        val childrenByTarget = HashMap<UUID, MutableList<T>>()
        val output = ArrayList<T>(records.size)

        records.forEach { record ->
            cancellationCheckpoint()
            // Records with no target are ready at once. Records whose target is missing from the
            // list abort, and all others wait for their target.
            val target = targetId(record)
            when {
                target == null -> ready.add(record)
                target !in identifiers -> invalidGraph(
                    collection,
                    BackupImportGraphFailureReason.DANGLING_TARGET
                )

                else -> childrenByTarget.getOrPut(target) { mutableListOf() }.add(record)
            }
        }
        // This is Kahn-style ordering. Example: C (no target, t=1), A (no target, t=2), B (targets
        // A, t=1), D (no target, t=3). The queue pops C, then A, which releases B. B (t=1) then
        // beats D (t=3), giving the order C, A, B, D.
        while (ready.isNotEmpty()) {
            cancellationCheckpoint()
            // remove takes the smallest record under readyOrder, which is earliest creation time
            // first, then the smallest id string.
            val record = ready.remove()
            output += record
            // orEmpty covers records that no other record targets.
            childrenByTarget[id(record)].orEmpty().forEach { child ->
                cancellationCheckpoint()
                ready.add(child)
            }
        }
        // Records in a cycle, including one that targets its own id, wait on a target that is
        // never emitted. They never become ready, so a short output means a cycle.
        if (output.size != records.size) invalidGraph(collection, BackupImportGraphFailureReason.CYCLE)
        return output
    }

    /**
     * A string that toUuidOrNull cannot read aborts the record. The failure carries no field name,
     * only the collection, index and INVALID_IDENTIFIER.
     */
    private fun uuid(value: String, collection: BackupImportCollection, index: Int): UUID =
        value.toUuidOrNull() ?: invalidRecord(
            collection,
            index,
            BackupImportRecordFailureReason.INVALID_IDENTIFIER
        )

    /**
     * null passes through as null, but a non-null string must parse, so a malformed optional id is
     * never silently dropped.
     */
    private fun optionalUuid(
        value: String?,
        collection: BackupImportCollection,
        index: Int
    ): UUID? = value?.let { uuid(it, collection, index) }

    /**
     * The codec's result is matched exhaustively, and any Failure becomes INVALID_TIMESTAMP for
     * this record.
     */
    private fun timestamp(value: String, collection: BackupImportCollection, index: Int): Instant =
        when (val result = BackupTimestampCodec.parse(value)) {
            is BackupTimestampResult.Success -> result.value
            is BackupTimestampResult.Failure -> invalidRecord(
                collection,
                index,
                BackupImportRecordFailureReason.INVALID_TIMESTAMP
            )
        }

    /**
     * Like optionalUuid, only a missing value is allowed; a present but bad one aborts.
     */
    private fun optionalTimestamp(
        value: String?,
        collection: BackupImportCollection,
        index: Int
    ): Instant? = value?.let { timestamp(it, collection, index) }

    /**
     * Older schemas stored package days as ordinary timestamps, so they go through the timestamp
     * codec.
     */
    private fun packageDay(value: String, collection: BackupImportCollection, index: Int): Instant {
        if (!BackupEnvelope.usesCanonicalPackageDays(sourceSchemaVersion)) {
            return timestamp(value, collection, index)
        }
        // Canonical schemas use the calendar-day codec. Both branches report a failure as
        // INVALID_TIMESTAMP, so the error is the same whichever format was expected.
        return BackupCalendarDayCodec.parseOrNull(value) ?: invalidRecord(
            collection,
            index,
            BackupImportRecordFailureReason.INVALID_TIMESTAMP
        )
    }

    /**
     * Missing package days stay null, and present ones follow the schema-dependent rule of
     * packageDay.
     */
    private fun optionalPackageDay(
        value: String?,
        collection: BackupImportCollection,
        index: Int
    ): Instant? = value?.let { packageDay(it, collection, index) }

    /**
     * domain is evaluated by the caller before this runs, so field parse errors have already
     * thrown with their specific reasons. Only a null from createOrNull reaches the
     * INVALID_DOMAIN_MODEL branch.
     */
    private fun <Domain : Any, Entity : Any> mapDomain(
        collection: BackupImportCollection,
        index: Int,
        domain: Domain?,
        mapper: (Domain) -> EntityMappingResult<Entity>
    ): Entity {
        val value = domain ?: invalidRecord(
            collection,
            index,
            BackupImportRecordFailureReason.INVALID_DOMAIN_MODEL
        )
        // A failure to convert a valid domain model is reported as PersistenceMappingFailed,
        // carrying the mapper's own error. This keeps it separate from invalid-record errors.
        return when (val result = mapper(value)) {
            is EntityMappingResult.Success -> result.value
            is EntityMappingResult.Failure -> throw BackupImportAbort(
                BackupImportMappingError.PersistenceMappingFailed(
                    collection = collection,
                    index = index,
                    reason = result.error
                )
            )
        }
    }

    /**
     * Returning Nothing lets callers use this after an elvis in place of any value type.
     */
    private fun invalidRecord(
        collection: BackupImportCollection,
        index: Int,
        reason: BackupImportRecordFailureReason
    ): Nothing = throw BackupImportAbort(
        BackupImportMappingError.InvalidRecord(
            collection = collection,
            index = index,
            reason = reason
        )
    )

    /**
     * Graph failures concern the whole list rather than one record, so they carry only the
     * collection and the reason, with no index.
     */
    private fun invalidGraph(
        collection: BackupImportCollection,
        reason: BackupImportGraphFailureReason
    ): Nothing = throw BackupImportAbort(
        BackupImportMappingError.InvalidReferenceGraph(
            collection = collection,
            reason = reason
        )
    )
}
