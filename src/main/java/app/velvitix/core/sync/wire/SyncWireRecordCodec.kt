/*
 * Converts sync records between JSON elements and typed records, in both directions. decode picks
 * a per-type reader extension by entity type and reads each field through a SyncWireObjectReader,
 * using ranges and enum parsers. It then applies cross-field checks: ordered minutes, time zone,
 * date order, currency, service-line order and the link from each line to its parent. Last, it
 * calls finish. encode dispatches on the record's runtime type to a builder that writes required
 * fields, omits null optional fields, and formats UUIDs, instants and calendar days through shared
 * SyncWire helpers. encodeValidated decodes its own output and requires the result to equal the
 * input. Failures are SyncWireException values carrying a reason and a dotted path, which can
 * include an array index.
 */
package app.velvitix.core.sync.wire

import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Strict JSON-to-typed and typed-to-wire conversion for shared protocol
 * records. Every schema violation, including any invalid enum, value range,
 * scalar representation, or unknown field, is rejected.
 */
object SyncWireRecordCodec {
    /**
     * Reads one wire object as the record type named by entityType. The when has no else branch
     * over SyncEntityType, so a new entity type will not compile until it gets a branch here.
     * Three decoders also take path because they build some error paths by hand instead of through
     * fieldPath.
     */
    fun decode(
        entityType: SyncEntityType,
        element: JsonElement,
        path: String,
    ): SyncWireRecord {
        // One reader serves the whole top-level object; each service line inside an appointment
        // gets its own reader in decodeServiceLine.
        val reader = SyncWireObjectReader(element, path)
        val record = when (entityType) {
            SyncEntityType.CLIENT -> reader.decodeClient()
            SyncEntityType.SERVICE -> reader.decodeService()
            SyncEntityType.WORK_SCHEDULE -> reader.decodeWorkSchedule()
            SyncEntityType.WORK_SCHEDULE_VERSION -> reader.decodeWorkScheduleVersion()
            SyncEntityType.WORK_SCHEDULE_INTERVAL -> reader.decodeWorkScheduleInterval()
            SyncEntityType.SCHEDULE_DAY_OVERRIDE -> reader.decodeScheduleDayOverride()
            SyncEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL ->
                reader.decodeScheduleDayOverrideInterval()
            SyncEntityType.CALENDAR_BLOCK -> reader.decodeCalendarBlock(path)
            SyncEntityType.CLIENT_PACKAGE -> reader.decodeClientPackage(path)
            SyncEntityType.APPOINTMENT -> reader.decodeAppointment(path)
            SyncEntityType.PACKAGE_USAGE -> reader.decodePackageUsage()
            SyncEntityType.CLIENT_LEDGER_ENTRY -> reader.decodeClientLedgerEntry()
            SyncEntityType.EXPENSE -> reader.decodeExpense()
        }
        // finish runs only after the type decoder has read its fields and passed its cross-field
        // checks; calling it before the when would run it before any field had been read.
        reader.finish()
        return record
    }

    /**
     * Dispatches on the record's runtime class. Because this when is an expression with no else
     * branch, adding a SyncWireRecord subtype breaks compilation until a matching encode exists.
     * Plain encoding does not re-run decode's range or cross-field checks; encodeValidated does.
     */
    fun encode(record: SyncWireRecord, path: String): JsonObject =
        when (record) {
            is SyncClientRecord -> record.encode(path)
            is SyncServiceRecord -> record.encode(path)
            is SyncWorkScheduleRecord -> record.encode(path)
            is SyncWorkScheduleVersionRecord -> record.encode(path)
            is SyncWorkScheduleIntervalRecord -> record.encode(path)
            is SyncScheduleDayOverrideRecord -> record.encode(path)
            is SyncScheduleDayOverrideIntervalRecord -> record.encode(path)
            is SyncCalendarBlockRecord -> record.encode(path)
            is SyncClientPackageRecord -> record.encode(path)
            is SyncAppointmentRecord -> record.encode(path)
            is SyncPackageUsageRecord -> record.encode(path)
            is SyncClientLedgerEntryRecord -> record.encode(path)
            is SyncExpenseRecord -> record.encode(path)
        }

    /**
     * Round-trips the record: encode it, decode the result as record.entityType, and compare. Any
     * decode rule the record breaks throws that rule's exception first, e.g. startMinute 600 with
     * endMinute 540 gives VALUE_OUT_OF_BOUNDS. A record that decodes cleanly but not to an equal
     * value throws RECORD_NOT_CANONICAL. Only output that survives both steps is returned.
     */
    fun encodeValidated(record: SyncWireRecord, path: String): JsonObject {
        val encoded = encode(record, path)
        val decoded = decode(record.entityType, encoded, path)
        // The comparison uses the record classes' equals, so any field the wire form does not
        // carry back exactly makes the two differ.
        if (decoded != record) {
            throw SyncWireException(SyncWireException.Reason.RECORD_NOT_CANONICAL, path)
        }
        return encoded
    }

    /**
     * Named arguments are evaluated in the order written, so when several fields are bad the first
     * one listed here is the one reported. This order matters more than the key order in the JSON.
     */
    private fun SyncWireObjectReader.decodeClient(): SyncClientRecord =
        SyncClientRecord(
            id = uuid("id"),
            name = requiredText("name"),
            phone = optionalText("phone"),
            importantInfo = optionalText("importantInfo"),
            note = optionalText("note"),
            birthday = optionalInstant("birthday"),
            source = optionalText("source"),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            archivedAt = optionalInstant("archivedAt"),
        )

    /**
     * Default price, when present, must lie in POSITIVE_MONEY_RANGE, so zero is rejected; leaving
     * the field out is the only way to give a service no price.
     */
    private fun SyncWireObjectReader.decodeService(): SyncServiceRecord =
        SyncServiceRecord(
            id = uuid("id"),
            title = requiredText("title"),
            defaultDurationMinutes = int("defaultDurationMinutes", DURATION_RANGE),
            defaultPriceMinor = optionalLong("defaultPriceMinor", POSITIVE_MONEY_RANGE),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            archivedAt = optionalInstant("archivedAt"),
        )

    /**
     * The record is built before the time zone check, so every field is read, and any earlier
     * field error reported, before SyncWireTimeZones judges the identifier.
     */
    private fun SyncWireObjectReader.decodeWorkSchedule(): SyncWorkScheduleRecord {
        val record = SyncWorkScheduleRecord(
            id = uuid("id"),
            timeZoneIdentifier = requiredText("timeZoneIdentifier"),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
        )
        if (!SyncWireTimeZones.isValid(record.timeZoneIdentifier)) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_TIME_ZONE,
                fieldPath("timeZoneIdentifier"),
            )
        }
        return record
    }

    /**
     * Only field-level checks apply; nothing here compares effectiveFromLocalDate with other
     * versions of the same schedule.
     */
    private fun SyncWireObjectReader.decodeWorkScheduleVersion(): SyncWorkScheduleVersionRecord =
        SyncWorkScheduleVersionRecord(
            id = uuid("id"),
            workScheduleId = uuid("workScheduleId"),
            effectiveFromLocalDate = calendarDay("effectiveFromLocalDate"),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
        )

    /**
     * Each minute is checked against MINUTE_RANGE on its own; the order between the two is checked
     * after construction.
     */
    private fun SyncWireObjectReader.decodeWorkScheduleInterval(): SyncWorkScheduleIntervalRecord {
        val record = SyncWorkScheduleIntervalRecord(
            id = uuid("id"),
            scheduleVersionId = uuid("scheduleVersionId"),
            weekday = enum("weekday", ScheduleWeekday.Companion::fromRawValue),
            startMinute = int("startMinute", MINUTE_RANGE),
            endMinute = int("endMinute", MINUTE_RANGE),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
        )
        // Start must be strictly below end, so an empty interval such as 540 to 540 is rejected,
        // as is 600 to 540. The error points at endMinute.
        requireOrderedMinutes(record.startMinute, record.endMinute, fieldPath("endMinute"))
        return record
    }

    /**
     * kind is parsed by ScheduleDayOverrideKind.fromRawValue, and the encoder writes kind.rawValue
     * back, so the two must stay inverse for encodeValidated to pass.
     */
    private fun SyncWireObjectReader.decodeScheduleDayOverride(): SyncScheduleDayOverrideRecord =
        SyncScheduleDayOverrideRecord(
            id = uuid("id"),
            workScheduleId = uuid("workScheduleId"),
            localDate = calendarDay("localDate"),
            kind = enum("kind", ScheduleDayOverrideKind.Companion::fromRawValue),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
        )

    /**
     * Same minute rules as weekly intervals, but tied to a day override instead of a schedule
     * version and with no weekday.
     */
    private fun SyncWireObjectReader.decodeScheduleDayOverrideInterval(): SyncScheduleDayOverrideIntervalRecord {
        val record = SyncScheduleDayOverrideIntervalRecord(
            id = uuid("id"),
            dayOverrideId = uuid("dayOverrideId"),
            startMinute = int("startMinute", MINUTE_RANGE),
            endMinute = int("endMinute", MINUTE_RANGE),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
        )
        requireOrderedMinutes(record.startMinute, record.endMinute, fieldPath("endMinute"))
        return record
    }

    /**
     * Checks run in order: fields, then time zone, then start before end. A block with both a bad
     * zone and reversed times therefore reports the zone.
     */
    private fun SyncWireObjectReader.decodeCalendarBlock(path: String): SyncCalendarBlockRecord {
        val record = SyncCalendarBlockRecord(
            id = uuid("id"),
            title = requiredText("title"),
            note = optionalText("note"),
            startsAt = instant("startsAt"),
            endsAt = instant("endsAt"),
            isAllDay = boolean("isAllDay"),
            timeZoneIdentifier = requiredText("timeZoneIdentifier"),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
        )
        if (!SyncWireTimeZones.isValid(record.timeZoneIdentifier)) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_TIME_ZONE,
                fieldPath("timeZoneIdentifier"),
            )
        }
        // isBefore is strict, so startsAt equal to endsAt fails as well as reversed times. This
        // holds for all-day blocks too, since isAllDay is not consulted.
        if (!record.startsAt.isBefore(record.endsAt)) {
            throw SyncWireException(SyncWireException.Reason.VALUE_OUT_OF_BOUNDS, "$path.endsAt")
        }
        return record
    }

    /**
     * Beyond field ranges, a package must not claim more prior usage than it holds, and its start
     * day must not fall after its expiry day.
     */
    private fun SyncWireObjectReader.decodeClientPackage(path: String): SyncClientPackageRecord {
        val record = SyncClientPackageRecord(
            id = uuid("id"),
            clientId = uuid("clientId"),
            title = requiredText("title"),
            totalUnits = int("totalUnits", UNITS_RANGE),
            priorUsedUnits = optionalInt("priorUsedUnits", UNITS_RANGE),
            referencePriceMinor = optionalLong("referencePriceMinor", POSITIVE_MONEY_RANGE),
            purchasedAt = optionalCalendarDay("purchasedAt"),
            startsAt = optionalCalendarDay("startsAt"),
            expiresAt = optionalCalendarDay("expiresAt"),
            status = enum("status", ClientPackageStatus.Companion::fromRawValue),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
        )
        // Local copies let the null checks smart-cast. priorUsedUnits may equal totalUnits: with
        // 10 total, 10 passes and 11 fails.
        val priorUsedUnits = record.priorUsedUnits
        if (priorUsedUnits != null && priorUsedUnits > record.totalUnits) {
            throw SyncWireException(
                SyncWireException.Reason.VALUE_OUT_OF_BOUNDS,
                "$path.priorUsedUnits",
            )
        }
        // isAfter is strict, so a package that starts and expires on the same day is accepted. The
        // check runs only when both dates are present, and purchasedAt is not compared with
        // either.
        val startsAt = record.startsAt
        val expiresAt = record.expiresAt
        if (startsAt != null && expiresAt != null && startsAt.isAfter(expiresAt)) {
            throw SyncWireException(
                SyncWireException.Reason.VALUE_OUT_OF_BOUNDS,
                "$path.expiresAt",
            )
        }
        return record
    }

    /**
     * Reads the nested service lines before the appointment's scalar fields and builds the record
     * from both.
     */
    private fun SyncWireObjectReader.decodeAppointment(path: String): SyncAppointmentRecord {
        // id is read first because each service line's appointmentId is checked against it.
        val id = uuid("id")
        // Service lines are decoded before the remaining appointment fields, so a bad line is
        // reported ahead of, for example, a bad clientId.
        val serviceLinesArray = array("serviceLines")
        val serviceLines = serviceLinesArray.mapIndexed { index, element ->
            decodeServiceLine(element, "$path.serviceLines[$index]", id)
        }
        // Order is checked only after every line has decoded; an empty array passes because the
        // ordering loop has nothing to compare.
        requireCanonicalLineOrder(serviceLines, "$path.serviceLines")
        // The appointment's own price may be zero (NON_NEGATIVE_MONEY_RANGE), while each line's
        // price, when present, must be at least 1.
        return SyncAppointmentRecord(
            id = id,
            clientId = uuid("clientId"),
            startsAt = instant("startsAt"),
            durationMinutes = int("durationMinutes", DURATION_RANGE),
            serviceName = optionalText("serviceName"),
            priceMinor = optionalLong("priceMinor", NON_NEGATIVE_MONEY_RANGE),
            note = optionalText("note"),
            plannedPackageId = optionalUuid("plannedPackageId"),
            seriesId = optionalUuid("seriesId"),
            status = enum("status", AppointmentStatus.Companion::fromRawValue),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
            serviceLines = serviceLines,
        )
    }

    /**
     * Decodes one nested line with its own reader, whose path carries the array index, e.g.
     * "appt.serviceLines[2]". sortIndex may be any non-negative long. The line reader's finish
     * runs before the parent-link check, so whatever finish raises is reported first.
     */
    private fun decodeServiceLine(
        element: JsonElement,
        path: String,
        parentId: UUID,
    ): SyncAppointmentServiceLineRecord {
        val reader = SyncWireObjectReader(element, path)
        val record = SyncAppointmentServiceLineRecord(
            id = reader.uuid("id"),
            appointmentId = reader.uuid("appointmentId"),
            serviceId = reader.optionalUuid("serviceId"),
            title = reader.requiredText("title"),
            durationMinutes = reader.int("durationMinutes", DURATION_RANGE),
            priceMinor = reader.optionalLong("priceMinor", POSITIVE_MONEY_RANGE),
            sortIndex = reader.long("sortIndex", 0L..Long.MAX_VALUE),
            createdAt = reader.instant("createdAt"),
            updatedAt = reader.instant("updatedAt"),
        )
        reader.finish()
        // A line must belong to the appointment that contains it; a mismatch is reported with
        // INVALID_COLLECTION_ORDER at the line's appointmentId.
        if (record.appointmentId != parentId) {
            throw SyncWireException(
                SyncWireException.Reason.INVALID_COLLECTION_ORDER,
                "$path.appointmentId",
            )
        }
        return record
    }

    /**
     * usedAt is a calendar day, not an instant. units is checked only against UNITS_RANGE; nothing
     * here compares it with the package's totalUnits.
     */
    private fun SyncWireObjectReader.decodePackageUsage(): SyncPackageUsageRecord =
        SyncPackageUsageRecord(
            id = uuid("id"),
            packageId = uuid("packageId"),
            appointmentId = uuid("appointmentId"),
            units = int("units", UNITS_RANGE),
            usedAt = calendarDay("usedAt"),
            note = optionalText("note"),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            deletedAt = optionalInstant("deletedAt"),
        )

    /**
     * balanceDeltaMinor is the only money field allowed to be negative, within SIGNED_MONEY_RANGE,
     * and it may also be absent. The wire key metadataJSON differs in case from the property
     * metadataJson.
     */
    private fun SyncWireObjectReader.decodeClientLedgerEntry(): SyncClientLedgerEntryRecord {
        val record = SyncClientLedgerEntryRecord(
            id = uuid("id"),
            clientId = uuid("clientId"),
            kind = enum("kind", ClientLedgerEntryKind.Companion::fromRawValue),
            balanceDeltaMinor = optionalLong("balanceDeltaMinor", SIGNED_MONEY_RANGE),
            currencyCode = requiredText("currencyCode"),
            occurredAt = instant("occurredAt"),
            title = requiredText("title"),
            note = optionalText("note"),
            appointmentId = optionalUuid("appointmentId"),
            packageId = optionalUuid("packageId"),
            reversesEntryId = optionalUuid("reversesEntryId"),
            metadataJson = optionalRawString("metadataJSON"),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            voidedAt = optionalInstant("voidedAt"),
        )
        // The currency is checked after the whole record is built, so field errors take precedence
        // over an unsupported code.
        requireSupportedCurrency(record.currencyCode, fieldPath("currencyCode"))
        return record
    }

    /**
     * Unlike the ledger delta, amountMinor is required and must be at least 1; currency is checked
     * after construction.
     */
    private fun SyncWireObjectReader.decodeExpense(): SyncExpenseRecord {
        val record = SyncExpenseRecord(
            id = uuid("id"),
            title = requiredText("title"),
            amountMinor = long("amountMinor", POSITIVE_MONEY_RANGE),
            currencyCode = requiredText("currencyCode"),
            occurredAt = instant("occurredAt"),
            note = optionalText("note"),
            replacesExpenseId = optionalUuid("replacesExpenseId"),
            createdAt = instant("createdAt"),
            updatedAt = instant("updatedAt"),
            voidedAt = optionalInstant("voidedAt"),
        )
        requireSupportedCurrency(record.currencyCode, fieldPath("currencyCode"))
        return record
    }

    // Lines must have unique ids and be strictly ascending by sortIndex, createdAt, then id.
    private fun requireCanonicalLineOrder(
        lines: List<SyncAppointmentServiceLineRecord>,
        path: String,
    ) {
        // The set catches repeated ids anywhere in the list, not only adjacent ones. At each index
        // the id check runs before the order check, so a repeated id is reported at "[index].id".
        val identifiers = HashSet<UUID>()
        for (index in lines.indices) {
            val line = lines[index]
            if (!identifiers.add(line.id)) {
                throw SyncWireException(
                    SyncWireException.Reason.INVALID_COLLECTION_ORDER,
                    "$path[$index].id",
                )
            }
            // The first line has no predecessor; only its id is recorded.
            if (index == 0) continue
            val previous = lines[index - 1]
            // Each line must compare strictly greater than the one before, so ties fail too.
            // Example: two lines with sortIndex 0, the same createdAt millisecond, and ids
            // starting "b" then "a" fail at [1].
            if (compareLines(previous, line) >= 0) {
                throw SyncWireException(
                    SyncWireException.Reason.INVALID_COLLECTION_ORDER,
                    "$path[$index]",
                )
            }
        }
    }

    /**
     * Priority of keys: sortIndex, then createdAt as epoch milliseconds, then the id's string
     * form. The decoder and any code producing lines must agree on this order.
     */
    private fun compareLines(
        left: SyncAppointmentServiceLineRecord,
        right: SyncAppointmentServiceLineRecord,
    ): Int {
        val bySortIndex = left.sortIndex.compareTo(right.sortIndex)
        if (bySortIndex != 0) return bySortIndex
        // Comparing millisecond values means two instants differing only below a millisecond count
        // as equal here and fall through to the id.
        val byCreatedAt = left.createdAt.toEpochMilli().compareTo(right.createdAt.toEpochMilli())
        if (byCreatedAt != 0) return byCreatedAt
        // Ties are broken by comparing the ids' toString text character by character, not by
        // UUID.compareTo.
        return left.id.toString().compareTo(right.id.toString())
    }

    /**
     * Shared by both interval decoders; equality counts as out of bounds.
     */
    private fun requireOrderedMinutes(startMinute: Int, endMinute: Int, path: String) {
        if (startMinute >= endMinute) {
            throw SyncWireException(SyncWireException.Reason.VALUE_OUT_OF_BOUNDS, path)
        }
    }

    /**
     * Exact, case-sensitive match: "RUB" passes, while "rub" or any other code fails with
     * VALUE_OUT_OF_BOUNDS at currencyCode.
     */
    private fun requireSupportedCurrency(currencyCode: String, path: String) {
        if (currencyCode != "RUB") {
            throw SyncWireException(SyncWireException.Reason.VALUE_OUT_OF_BOUNDS, path)
        }
    }

    /**
     * Optional fields are left out of the object when null instead of being written as JSON null.
     * Each instant is formatted with its own field path, so a formatting failure names that field.
     */
    private fun SyncClientRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("name", name)
        phone?.let { put("phone", it) }
        importantInfo?.let { put("importantInfo", it) }
        note?.let { put("note", it) }
        birthday?.let { put("birthday", it.encodeInstant("$path.birthday")) }
        source?.let { put("source", it) }
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        archivedAt?.let { put("archivedAt", it.encodeInstant("$path.archivedAt")) }
    }

    /**
     * Numbers go through JsonPrimitive so they are written as JSON numbers, not strings, matching
     * the numeric reads in decode.
     */
    private fun SyncServiceRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("title", title)
        put("defaultDurationMinutes", JsonPrimitive(defaultDurationMinutes))
        defaultPriceMinor?.let { put("defaultPriceMinor", JsonPrimitive(it)) }
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        archivedAt?.let { put("archivedAt", it.encodeInstant("$path.archivedAt")) }
    }

    /**
     * The time zone identifier is written as given; it is not validated here, only when the output
     * is decoded.
     */
    private fun SyncWorkScheduleRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("timeZoneIdentifier", timeZoneIdentifier)
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
    }

    /**
     * Calendar days go through SyncWireCalendarDay, not the instant formatter, matching the
     * calendarDay read in decode.
     */
    private fun SyncWorkScheduleVersionRecord.encode(path: String): JsonObject =
        buildJsonObject {
            put("id", id.canonicalUuid())
            put("workScheduleId", workScheduleId.canonicalUuid())
            put("effectiveFromLocalDate", effectiveFromLocalDate.encodeCalendarDay("$path.effectiveFromLocalDate"))
            put("createdAt", createdAt.encodeInstant("$path.createdAt"))
            put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
            deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
        }

    /**
     * weekday is written as its rawValue, which decode turns back with
     * ScheduleWeekday.fromRawValue.
     */
    private fun SyncWorkScheduleIntervalRecord.encode(path: String): JsonObject =
        buildJsonObject {
            put("id", id.canonicalUuid())
            put("scheduleVersionId", scheduleVersionId.canonicalUuid())
            put("weekday", weekday.rawValue)
            put("startMinute", JsonPrimitive(startMinute))
            put("endMinute", JsonPrimitive(endMinute))
            put("createdAt", createdAt.encodeInstant("$path.createdAt"))
            put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
            deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
        }

    private fun SyncScheduleDayOverrideRecord.encode(path: String): JsonObject =
        buildJsonObject {
            put("id", id.canonicalUuid())
            put("workScheduleId", workScheduleId.canonicalUuid())
            put("localDate", localDate.encodeCalendarDay("$path.localDate"))
            put("kind", kind.rawValue)
            put("createdAt", createdAt.encodeInstant("$path.createdAt"))
            put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
            deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
        }

    private fun SyncScheduleDayOverrideIntervalRecord.encode(path: String): JsonObject =
        buildJsonObject {
            put("id", id.canonicalUuid())
            put("dayOverrideId", dayOverrideId.canonicalUuid())
            put("startMinute", JsonPrimitive(startMinute))
            put("endMinute", JsonPrimitive(endMinute))
            put("createdAt", createdAt.encodeInstant("$path.createdAt"))
            put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
            deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
        }

    /**
     * isAllDay is written as a JSON boolean, matching the boolean read in decode.
     */
    private fun SyncCalendarBlockRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("title", title)
        note?.let { put("note", it) }
        put("startsAt", startsAt.encodeInstant("$path.startsAt"))
        put("endsAt", endsAt.encodeInstant("$path.endsAt"))
        put("isAllDay", isAllDay)
        put("timeZoneIdentifier", timeZoneIdentifier)
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
    }

    /**
     * Writes no deletedAt, matching its decoder, which reads none.
     */
    private fun SyncClientPackageRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("clientId", clientId.canonicalUuid())
        put("title", title)
        put("totalUnits", JsonPrimitive(totalUnits))
        priorUsedUnits?.let { put("priorUsedUnits", JsonPrimitive(it)) }
        referencePriceMinor?.let { put("referencePriceMinor", JsonPrimitive(it)) }
        purchasedAt?.let { put("purchasedAt", it.encodeCalendarDay("$path.purchasedAt")) }
        startsAt?.let { put("startsAt", it.encodeCalendarDay("$path.startsAt")) }
        expiresAt?.let { put("expiresAt", it.encodeCalendarDay("$path.expiresAt")) }
        put("status", status.rawValue)
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
    }

    /**
     * Service lines are written in the list's current order. encode does not sort them, so a
     * record whose lines are not already in canonical order fails when encodeValidated decodes it.
     */
    private fun SyncAppointmentRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("clientId", clientId.canonicalUuid())
        put("startsAt", startsAt.encodeInstant("$path.startsAt"))
        put("durationMinutes", JsonPrimitive(durationMinutes))
        serviceName?.let { put("serviceName", it) }
        priceMinor?.let { put("priceMinor", JsonPrimitive(it)) }
        note?.let { put("note", it) }
        plannedPackageId?.let { put("plannedPackageId", it.canonicalUuid()) }
        seriesId?.let { put("seriesId", it.canonicalUuid()) }
        put("status", status.rawValue)
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
        put("serviceLines", buildJsonArray {
            serviceLines.forEachIndexed { index, line ->
                add(line.encode("$path.serviceLines[$index]"))
            }
        })
    }

    /**
     * Each line repeats appointmentId; it must equal the enclosing appointment's id, or decoding
     * rejects the line.
     */
    private fun SyncAppointmentServiceLineRecord.encode(path: String): JsonObject =
        buildJsonObject {
            put("id", id.canonicalUuid())
            put("appointmentId", appointmentId.canonicalUuid())
            serviceId?.let { put("serviceId", it.canonicalUuid()) }
            put("title", title)
            put("durationMinutes", JsonPrimitive(durationMinutes))
            priceMinor?.let { put("priceMinor", JsonPrimitive(it)) }
            put("sortIndex", JsonPrimitive(sortIndex))
            put("createdAt", createdAt.encodeInstant("$path.createdAt"))
            put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        }

    /**
     * Mirrors decodePackageUsage key for key; usedAt is written as a calendar day.
     */
    private fun SyncPackageUsageRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("packageId", packageId.canonicalUuid())
        put("appointmentId", appointmentId.canonicalUuid())
        put("units", JsonPrimitive(units))
        put("usedAt", usedAt.encodeCalendarDay("$path.usedAt"))
        note?.let { put("note", it) }
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        deletedAt?.let { put("deletedAt", it.encodeInstant("$path.deletedAt")) }
    }

    /**
     * Writes the property metadataJson under the key metadataJSON, the same key decode reads.
     */
    private fun SyncClientLedgerEntryRecord.encode(path: String): JsonObject =
        buildJsonObject {
            put("id", id.canonicalUuid())
            put("clientId", clientId.canonicalUuid())
            put("kind", kind.rawValue)
            balanceDeltaMinor?.let { put("balanceDeltaMinor", JsonPrimitive(it)) }
            put("currencyCode", currencyCode)
            put("occurredAt", occurredAt.encodeInstant("$path.occurredAt"))
            put("title", title)
            note?.let { put("note", it) }
            appointmentId?.let { put("appointmentId", it.canonicalUuid()) }
            packageId?.let { put("packageId", it.canonicalUuid()) }
            reversesEntryId?.let { put("reversesEntryId", it.canonicalUuid()) }
            metadataJson?.let { put("metadataJSON", it) }
            put("createdAt", createdAt.encodeInstant("$path.createdAt"))
            put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
            voidedAt?.let { put("voidedAt", it.encodeInstant("$path.voidedAt")) }
        }

    /**
     * amountMinor is always written, since decode requires it.
     */
    private fun SyncExpenseRecord.encode(path: String): JsonObject = buildJsonObject {
        put("id", id.canonicalUuid())
        put("title", title)
        put("amountMinor", JsonPrimitive(amountMinor))
        put("currencyCode", currencyCode)
        put("occurredAt", occurredAt.encodeInstant("$path.occurredAt"))
        note?.let { put("note", it) }
        replacesExpenseId?.let { put("replacesExpenseId", it.canonicalUuid()) }
        put("createdAt", createdAt.encodeInstant("$path.createdAt"))
        put("updatedAt", updatedAt.encodeInstant("$path.updatedAt"))
        voidedAt?.let { put("voidedAt", it.encodeInstant("$path.voidedAt")) }
    }

    /**
     * All UUIDs pass through SyncWireUuid.canonicalString, so every id field uses one text form.
     */
    private fun UUID.canonicalUuid(): JsonElement =
        JsonPrimitive(SyncWireUuid.canonicalString(this))

    /**
     * The formatter receives the field path, so a value it refuses can be reported against that
     * field.
     */
    private fun Instant.encodeInstant(path: String): JsonElement =
        JsonPrimitive(SyncWireInstant.format(this, path))

    private fun LocalDate.encodeCalendarDay(path: String): JsonElement =
        JsonPrimitive(SyncWireCalendarDay.format(this, path))

    /**
     * Each range is closed at both ends, as built by the .. operator.
     */
    private val DURATION_RANGE = SyncWireLimits.MIN_DURATION_MINUTES..SyncWireLimits.MAX_DURATION_MINUTES
    private val UNITS_RANGE = SyncWireLimits.MIN_UNITS..SyncWireLimits.MAX_UNITS
    private val MINUTE_RANGE = SyncWireLimits.MIN_MINUTE..SyncWireLimits.MAX_MINUTE
    /**
     * Positive money excludes zero and non-negative allows it. The signed range runs from the
     * negative of the maximum up to the maximum.
     */
    private val POSITIVE_MONEY_RANGE = 1L..SyncWireLimits.MAX_MONEY_MINOR
    private val NON_NEGATIVE_MONEY_RANGE = 0L..SyncWireLimits.MAX_MONEY_MINOR
    private val SIGNED_MONEY_RANGE = -SyncWireLimits.MAX_MONEY_MINOR..SyncWireLimits.MAX_MONEY_MINOR
}
