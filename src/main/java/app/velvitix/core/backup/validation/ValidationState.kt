/*
 * Checks a decoded backup envelope and records every problem as a BackupValidationIssue in issues
 * instead of throwing. validate first checks the schema version and export timestamp, then stops
 * if the entity count limit is exceeded. Otherwise it parses each collection's ids into sets, then
 * runs the per-entity checks in a fixed order. That order matters because later checks read maps
 * filled by earlier ones: appointments and packages record their client ids, packages record units
 * and validity days, and usages and ledger entries are then checked against those. Every issue
 * passes through add, which stops recording at the configured cap. No field is reset, so a second
 * validate call appends its issues again.
 */
package app.velvitix.core.backup.validation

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
import app.velvitix.core.domain.CheckedArithmetic
import app.velvitix.core.domain.DomainText
import app.velvitix.core.domain.DomainValueLimits
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.ScheduleDayOverrideKind
import app.velvitix.core.domain.model.ScheduleWeekday
import app.velvitix.core.domain.model.SchedulingPersistedValues
import app.velvitix.core.domain.time.DomainTime
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * The initialIssues are copied into issues before any check runs and count toward the issue cap.
 * If that list is already at maximumValidationIssueCount, add records nothing more.
 */
internal class ValidationState(
    private val envelope: BackupEnvelope,
    private val importLimits: BackupImportLimits,
    initialIssues: List<BackupValidationIssue>,
) {
    /**
     * A new ArrayList is built from initialIssues, so appending here leaves the caller's list
     * unchanged. Callers read this list after validate returns.
     */
    val issues = ArrayList(initialIssues)
    /**
     * Only validateEnvelope assigns this. It stays null before validate runs, and afterwards too
     * when the envelope timestamp is absent or fails to parse.
     */
    var exportedAt: Instant? = null
        private set

    /**
     * Each id set starts empty and is replaced by collectIds in validate. If validate returns
     * early on the entity limit, the sets stay empty. If a relationship check ran before
     * collection, it would report every reference as missing.
     */
    private var clientIds = emptySet<UUID>()
    private var appointmentIds = emptySet<UUID>()
    private var packageIds = emptySet<UUID>()
    private var usageIds = emptySet<UUID>()
    private var ledgerEntryIds = emptySet<UUID>()
    private var expenseIds = emptySet<UUID>()
    private var serviceIds = emptySet<UUID>()
    private var serviceLineIds = emptySet<UUID>()
    private var calendarBlockIds = emptySet<UUID>()
    private var workScheduleIds = emptySet<UUID>()
    private var workScheduleVersionIds = emptySet<UUID>()
    private var workScheduleIntervalIds = emptySet<UUID>()
    private var dayOverrideIds = emptySet<UUID>()
    private var dayOverrideIntervalIds = emptySet<UUID>()

    /**
     * Maps an appointment id to its resolved client id. An entry is added only when both the
     * appointment's own id and its clientId resolve. With duplicate appointment ids, putIfAbsent
     * keeps the first appointment's client.
     */
    private val appointmentClientIds = mutableMapOf<UUID, UUID>()
    /**
     * Planned package links are only collected here and checked in validatePlannedPackageLinks.
     * packageClientIds is still empty while appointments are being checked.
     */
    private val plannedPackageLinks = mutableListOf<PlannedPackageLink>()
    /**
     * Holds the client id of the first package with each valid id whose client reference resolved.
     * Planned links, usages and ledger package links compare against it.
     */
    private val packageClientIds = mutableMapOf<UUID, UUID>()
    /**
     * Holds the start and expiry days parsed for each recorded package. Either bound may be null
     * when the day was absent or failed to parse.
     */
    private val packageValidityPeriods = mutableMapOf<UUID, PackageValidityPeriod>()
    /**
     * Holds totalUnits only for recorded packages whose value passed the range check. Packages
     * missing from this map are skipped by the overuse check.
     */
    private val packageTotalUnits = mutableMapOf<UUID, Int>()
    /**
     * Holds priorUsedUnits only when the value was present and passed its own range check.
     */
    private val packagePriorUsedUnits = mutableMapOf<UUID, Int>()
    /**
     * Running sum of units over the non-returned usages of each package. Only usages with valid
     * units whose package, appointment and own id all resolved are counted.
     */
    private val usageUnitsByPackageId = mutableMapOf<UUID, Int>()
    /**
     * Counts the non-returned usages that reference each appointment. A count above one becomes a
     * DUPLICATE_USAGE_FOR_APPOINTMENT issue.
     */
    private val usageCountByAppointmentId = mutableMapOf<UUID, Int>()

    /**
     * Runs the checks in this order: envelope, entity limit, id collection for every collection,
     * then the per-entity validators.
     */
    fun validate() {
        validateEnvelope()
        // When the entity count limit is exceeded, only the envelope issues and the limit issue
        // are recorded. Every other check is skipped and the id sets stay empty.
        if (!validateEntityCountLimit()) {
            return
        }
        // All fourteen id sets are collected before any validator runs. A reference to a record
        // later in the envelope, or in a collection validated later, therefore resolves the same
        // way as an earlier one.
        clientIds = collectIds(
            values = envelope.clients.map(ClientBackupDto::id),
            entity = BackupEntityKind.CLIENT,
            collectionPath = "clients",
        )
        appointmentIds = collectIds(
            values = envelope.appointments.map(AppointmentBackupDto::id),
            entity = BackupEntityKind.APPOINTMENT,
            collectionPath = "appointments",
        )
        packageIds = collectIds(
            values = envelope.clientPackages.map(ClientPackageBackupDto::id),
            entity = BackupEntityKind.CLIENT_PACKAGE,
            collectionPath = "clientPackages",
        )
        usageIds = collectIds(
            values = envelope.packageUsages.map(PackageUsageBackupDto::id),
            entity = BackupEntityKind.PACKAGE_USAGE,
            collectionPath = "packageUsages",
        )
        ledgerEntryIds = collectIds(
            values = envelope.clientLedgerEntries.map(ClientLedgerEntryBackupDto::id),
            entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
            collectionPath = "clientLedgerEntries",
        )
        expenseIds = collectIds(
            values = envelope.expenses.map(ExpenseBackupDto::id),
            entity = BackupEntityKind.EXPENSE,
            collectionPath = "expenses",
        )
        serviceIds = collectIds(
            values = envelope.services.map(ServiceBackupDto::id),
            entity = BackupEntityKind.SERVICE,
            collectionPath = "services",
        )
        serviceLineIds = collectIds(
            values = envelope.appointmentServiceLines.map(AppointmentServiceLineBackupDto::id),
            entity = BackupEntityKind.APPOINTMENT_SERVICE_LINE,
            collectionPath = "appointmentServiceLines",
        )
        calendarBlockIds = collectIds(
            values = envelope.calendarBlocks.map(CalendarBlockBackupDto::id),
            entity = BackupEntityKind.CALENDAR_BLOCK,
            collectionPath = "calendarBlocks",
        )
        workScheduleIds = collectIds(
            values = envelope.workSchedules.map(WorkScheduleBackupDto::id),
            entity = BackupEntityKind.WORK_SCHEDULE,
            collectionPath = "workSchedules",
        )
        workScheduleVersionIds = collectIds(
            values = envelope.workScheduleVersions.map(WorkScheduleVersionBackupDto::id),
            entity = BackupEntityKind.WORK_SCHEDULE_VERSION,
            collectionPath = "workScheduleVersions",
        )
        workScheduleIntervalIds = collectIds(
            values = envelope.workScheduleIntervals.map(WorkScheduleIntervalBackupDto::id),
            entity = BackupEntityKind.WORK_SCHEDULE_INTERVAL,
            collectionPath = "workScheduleIntervals",
        )
        dayOverrideIds = collectIds(
            values = envelope.scheduleDayOverrides.map(ScheduleDayOverrideBackupDto::id),
            entity = BackupEntityKind.SCHEDULE_DAY_OVERRIDE,
            collectionPath = "scheduleDayOverrides",
        )
        dayOverrideIntervalIds = collectIds(
            values = envelope.scheduleDayOverrideIntervals.map(ScheduleDayOverrideIntervalBackupDto::id),
            entity = BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            collectionPath = "scheduleDayOverrideIntervals",
        )
        // validatePlannedPackageLinks needs the client maps filled by appointments and packages.
        // validateUsages and validateLedger read appointmentClientIds, packageClientIds and the
        // package unit maps, so they must run after validatePackages. Expenses, calendar blocks
        // and scheduling read none of these maps.
        validateClients()
        validateAppointments()
        validateServices()
        validateServiceLines()
        validatePackages()
        validatePlannedPackageLinks()
        validateUsages()
        validateLedger()
        validateExpenses()
        validateCalendarBlocks()
        validateScheduling()
    }

    /**
     * An unsupported schema version is reported but does not stop validation. The timestamp below
     * is still parsed and every later check still runs.
     */
    private fun validateEnvelope() {
        if (!BackupEnvelope.isAcceptedSchemaVersion(envelope.schemaVersion)) {
            add(
                BackupEntityKind.ENVELOPE,
                BackupValidationIssueCode.UNSUPPORTED_SCHEMA_VERSION,
                "schemaVersion",
            )
        }
        // The parsed timestamp is stored even when the schema version was rejected. A timestamp
        // that fails to parse leaves exportedAt null and adds an INVALID_DATE issue at exportedAt.
        exportedAt = validateDate(
            value = envelope.exportedAt,
            entity = BackupEntityKind.ENVELOPE,
            path = "exportedAt",
        )
    }

    /**
     * Returns true when the envelope is within importLimits. Otherwise it records
     * ENTITY_COUNT_LIMIT_EXCEEDED at the path records and returns false, so validate stops.
     */
    private fun validateEntityCountLimit(): Boolean {
        if (!importLimits.exceedsEntityLimit(envelope)) {
            return true
        }
        add(
            BackupEntityKind.ENVELOPE,
            BackupValidationIssueCode.ENTITY_COUNT_LIMIT_EXCEEDED,
            "records",
        )
        return false
    }

    /**
     * Client ids were already checked by collectIds. Here a client only needs a name that
     * DomainText.required accepts and parseable timestamps. A null birthday or archivedAt is
     * allowed, because validateDate returns early on null.
     */
    private fun validateClients() {
        envelope.clients.forEachIndexed { index, client ->
            val prefix = "clients[$index]"
            if (DomainText.required(client.name) == null) {
                add(
                    BackupEntityKind.CLIENT,
                    BackupValidationIssueCode.EMPTY_REQUIRED_TEXT,
                    "$prefix.name",
                )
            }
            validateDate(client.birthday, BackupEntityKind.CLIENT, "$prefix.birthday")
            validateDate(client.createdAt, BackupEntityKind.CLIENT, "$prefix.createdAt")
            validateDate(client.updatedAt, BackupEntityKind.CLIENT, "$prefix.updatedAt")
            validateDate(client.archivedAt, BackupEntityKind.CLIENT, "$prefix.archivedAt")
        }
    }

    /**
     * For each appointment this resolves the client and planned package references and stores them
     * in the maps. The plain fields are then checked in validateAppointmentFields.
     */
    private fun validateAppointments() {
        envelope.appointments.forEachIndexed { index, appointment ->
            val prefix = "appointments[$index]"
            // idOrNull adds no issue, because collectIds already reported an unparseable or
            // duplicate id. A duplicate id still resolves here, since the set holds its value
            // once.
            val appointmentId = idOrNull(appointment.id, appointmentIds)
            val clientId = relationshipId(
                rawId = appointment.clientId,
                entity = BackupEntityKind.APPOINTMENT,
                path = "$prefix.clientId",
                targetIds = clientIds,
            )
            // Both ids must resolve before anything is stored. A failed client reference leaves
            // the appointment out of appointmentClientIds, so later client-match checks on it are
            // skipped.
            if (appointmentId != null && clientId != null) {
                appointmentClientIds.putIfAbsent(appointmentId, clientId)
            }

            // The package reference is optional. A null plannedPackageId adds no issue, while an
            // unknown one adds MISSING_RELATIONSHIP.
            val plannedPackageId = optionalRelationshipId(
                rawId = appointment.plannedPackageId,
                entity = BackupEntityKind.APPOINTMENT,
                path = "$prefix.plannedPackageId",
                targetIds = packageIds,
            )
            // Each link is kept for the cross-client check in validatePlannedPackageLinks.
            // Duplicate appointment ids can each add their own link.
            if (appointmentId != null && plannedPackageId != null) {
                plannedPackageLinks += PlannedPackageLink(
                    appointmentId = appointmentId,
                    packageId = plannedPackageId,
                )
            }

            validateAppointmentFields(appointment, prefix)
        }
    }

    /**
     * seriesId is only checked for UUID syntax. It is never matched against another collection.
     */
    private fun validateAppointmentFields(appointment: AppointmentBackupDto, path: String) {
        if (
            appointment.seriesId != null &&
            appointment.seriesId.toUuidOrNull() == null
        ) {
            add(
                entity = BackupEntityKind.APPOINTMENT,
                code = BackupValidationIssueCode.INVALID_UUID,
                path = "$path.seriesId",
            )
        }

        validateDate(appointment.startsAt, BackupEntityKind.APPOINTMENT, "$path.startsAt")
        validateDate(appointment.createdAt, BackupEntityKind.APPOINTMENT, "$path.createdAt")
        validateDate(appointment.updatedAt, BackupEntityKind.APPOINTMENT, "$path.updatedAt")
        validateDate(appointment.deletedAt, BackupEntityKind.APPOINTMENT, "$path.deletedAt")

        // The valid range is 1 to DomainValueLimits.MAX_DURATION_MINUTES inclusive. A value of 0
        // gets NON_POSITIVE_DURATION, and MAX plus one gets NUMERIC_VALUE_OUT_OF_RANGE.
        if (appointment.durationMinutes <= 0) {
            add(
                BackupEntityKind.APPOINTMENT,
                BackupValidationIssueCode.NON_POSITIVE_DURATION,
                "$path.durationMinutes",
            )
        } else if (appointment.durationMinutes > DomainValueLimits.MAX_DURATION_MINUTES) {
            add(
                BackupEntityKind.APPOINTMENT,
                BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                "$path.durationMinutes",
            )
        }
        // Only negative prices are rejected here, so an appointment priceMinor of 0 passes.
        // Services, service lines and expenses reject 0 as well.
        appointment.priceMinor?.let { priceMinor ->
            if (priceMinor < 0L) {
                add(
                    BackupEntityKind.APPOINTMENT,
                    BackupValidationIssueCode.NON_POSITIVE_AMOUNT,
                    "$path.priceMinor",
                )
            } else if (priceMinor > DomainValueLimits.MAX_MONEY_MINOR) {
                add(
                    BackupEntityKind.APPOINTMENT,
                    BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                    "$path.priceMinor",
                )
            }
        }

        // A status string that AppointmentStatus.fromRawValue cannot map is reported as an unknown
        // enum value.
        if (AppointmentStatus.fromRawValue(appointment.status) == null) {
            add(
                BackupEntityKind.APPOINTMENT,
                BackupValidationIssueCode.UNKNOWN_ENUM_VALUE,
                "$path.status",
            )
        }
    }

    /**
     * Services have no references to check. Only the title, default duration, optional default
     * price and timestamps are checked.
     */
    private fun validateServices() {
        envelope.services.forEachIndexed { index, service ->
            val prefix = "services[$index]"
            if (DomainText.required(service.title) == null) {
                add(
                    BackupEntityKind.SERVICE,
                    BackupValidationIssueCode.EMPTY_REQUIRED_TEXT,
                    "$prefix.title",
                )
            }
            if (service.defaultDurationMinutes <= 0) {
                add(
                    BackupEntityKind.SERVICE,
                    BackupValidationIssueCode.NON_POSITIVE_DURATION,
                    "$prefix.defaultDurationMinutes",
                )
            } else if (
                service.defaultDurationMinutes > DomainValueLimits.MAX_DURATION_MINUTES
            ) {
                add(
                    BackupEntityKind.SERVICE,
                    BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                    "$prefix.defaultDurationMinutes",
                )
            }
            // A null default price is allowed. A present one must be between 1 and
            // MAX_MONEY_MINOR, so 0 gets NON_POSITIVE_AMOUNT.
            service.defaultPriceMinor?.let { priceMinor ->
                if (priceMinor <= 0L) {
                    add(
                        BackupEntityKind.SERVICE,
                        BackupValidationIssueCode.NON_POSITIVE_AMOUNT,
                        "$prefix.defaultPriceMinor",
                    )
                } else if (priceMinor > DomainValueLimits.MAX_MONEY_MINOR) {
                    add(
                        BackupEntityKind.SERVICE,
                        BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                        "$prefix.defaultPriceMinor",
                    )
                }
            }
            validateDate(service.createdAt, BackupEntityKind.SERVICE, "$prefix.createdAt")
            validateDate(service.updatedAt, BackupEntityKind.SERVICE, "$prefix.updatedAt")
            validateDate(service.archivedAt, BackupEntityKind.SERVICE, "$prefix.archivedAt")
        }
    }

    /**
     * The appointment reference is required and the service reference is optional. The resolved
     * ids are only used to add issues and are not stored.
     */
    private fun validateServiceLines() {
        envelope.appointmentServiceLines.forEachIndexed { index, line ->
            val prefix = "appointmentServiceLines[$index]"
            relationshipId(
                rawId = line.appointmentId,
                entity = BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                path = "$prefix.appointmentId",
                targetIds = appointmentIds,
            )
            // A null serviceId adds no issue. A present serviceId must match a collected service
            // id.
            optionalRelationshipId(
                rawId = line.serviceId,
                entity = BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                path = "$prefix.serviceId",
                targetIds = serviceIds,
            )
            if (DomainText.required(line.title) == null) {
                add(
                    BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                    BackupValidationIssueCode.EMPTY_REQUIRED_TEXT,
                    "$prefix.title",
                )
            }
            if (line.durationMinutes <= 0) {
                add(
                    BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                    BackupValidationIssueCode.NON_POSITIVE_DURATION,
                    "$prefix.durationMinutes",
                )
            } else if (
                line.durationMinutes > DomainValueLimits.MAX_DURATION_MINUTES
            ) {
                add(
                    BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                    BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                    "$prefix.durationMinutes",
                )
            }
            // Line prices follow the service rule: null is allowed, and a present price must be
            // between 1 and MAX_MONEY_MINOR.
            line.priceMinor?.let { priceMinor ->
                if (priceMinor <= 0L) {
                    add(
                        BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                        BackupValidationIssueCode.NON_POSITIVE_AMOUNT,
                        "$prefix.priceMinor",
                    )
                } else if (priceMinor > DomainValueLimits.MAX_MONEY_MINOR) {
                    add(
                        BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                        BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                        "$prefix.priceMinor",
                    )
                }
            }
            // A sortIndex of 0 is accepted; only negative values are reported.
            if (line.sortIndex < 0L) {
                add(
                    BackupEntityKind.APPOINTMENT_SERVICE_LINE,
                    BackupValidationIssueCode.NEGATIVE_SORT_INDEX,
                    "$prefix.sortIndex",
                )
            }
            validateDate(line.createdAt, BackupEntityKind.APPOINTMENT_SERVICE_LINE, "$prefix.createdAt")
            validateDate(line.updatedAt, BackupEntityKind.APPOINTMENT_SERVICE_LINE, "$prefix.updatedAt")
        }
    }

    /**
     * Checks each package's fields and date range. The first package with each valid id and a
     * resolved client then records its client, validity days and unit values for the usage and
     * ledger checks.
     */
    private fun validatePackages() {
        envelope.clientPackages.forEachIndexed { index, package_ ->
            val prefix = "clientPackages[$index]"
            if (DomainText.required(package_.title) == null) {
                add(
                    BackupEntityKind.CLIENT_PACKAGE,
                    BackupValidationIssueCode.EMPTY_REQUIRED_TEXT,
                    "$prefix.title",
                )
            }
            // totalUnitsAreValid controls two later steps. The priorUsedUnits ceiling is applied
            // only when it is true, and totalUnits is stored only when it is true. With a valid
            // total, the range is 1 to MAX_PACKAGE_UNITS.
            val totalUnitsAreValid = when {
                package_.totalUnits <= 0 -> {
                    add(
                        BackupEntityKind.CLIENT_PACKAGE,
                        BackupValidationIssueCode.NON_POSITIVE_TOTAL_UNITS,
                        "$prefix.totalUnits",
                    )
                    false
                }
                package_.totalUnits > DomainValueLimits.MAX_PACKAGE_UNITS -> {
                    add(
                        BackupEntityKind.CLIENT_PACKAGE,
                        BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                        "$prefix.totalUnits",
                    )
                    false
                }
                else -> true
            }
            // A null priorUsedUnits passes without an issue. A present value must be at least 1,
            // and no more than totalUnits when that total is valid. With totalUnits 10, a value of
            // 10 passes and 11 is reported. A rejected value becomes null and is not stored.
            val validPriorUsedUnits = package_.priorUsedUnits?.takeIf { priorUsedUnits ->
                if (
                    priorUsedUnits < 1 ||
                    (totalUnitsAreValid && priorUsedUnits > package_.totalUnits)
                ) {
                    add(
                        BackupEntityKind.CLIENT_PACKAGE,
                        BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                        "$prefix.priorUsedUnits",
                    )
                    false
                } else {
                    true
                }
            }
            // referencePriceMinor has its own issue code for zero or negative values, and it
            // shares the upper bound MAX_MONEY_MINOR.
            package_.referencePriceMinor?.let { priceMinor ->
                if (priceMinor <= 0L) {
                    add(
                        BackupEntityKind.CLIENT_PACKAGE,
                        BackupValidationIssueCode.NON_POSITIVE_REFERENCE_PRICE,
                        "$prefix.referencePriceMinor",
                    )
                } else if (priceMinor > DomainValueLimits.MAX_MONEY_MINOR) {
                    add(
                        BackupEntityKind.CLIENT_PACKAGE,
                        BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                        "$prefix.referencePriceMinor",
                    )
                }
            }
            if (ClientPackageStatus.fromRawValue(package_.status) == null) {
                add(
                    BackupEntityKind.CLIENT_PACKAGE,
                    BackupValidationIssueCode.UNKNOWN_ENUM_VALUE,
                    "$prefix.status",
                )
            }
            // The start and expiry days are kept for the range check and the usage-day check.
            // purchasedAt is only checked for format.
            val startsAt = validatePackageDay(package_.startsAt, BackupEntityKind.CLIENT_PACKAGE, "$prefix.startsAt")
            val expiresAt = validatePackageDay(package_.expiresAt, BackupEntityKind.CLIENT_PACKAGE, "$prefix.expiresAt")
            validatePackageDay(package_.purchasedAt, BackupEntityKind.CLIENT_PACKAGE, "$prefix.purchasedAt")
            validateDate(package_.createdAt, BackupEntityKind.CLIENT_PACKAGE, "$prefix.createdAt")
            validateDate(package_.updatedAt, BackupEntityKind.CLIENT_PACKAGE, "$prefix.updatedAt")
            // The parsed days, which may be null, are passed to DomainTime in PACKAGE_DAY_ZONE.
            // When DomainTime rejects the pair, the issue is reported on expiresAt.
            if (!DomainTime.isValidInclusiveCalendarDayRange(
                    startsAt,
                    expiresAt,
                    PACKAGE_DAY_ZONE,
                )
            ) {
                add(
                    BackupEntityKind.CLIENT_PACKAGE,
                    BackupValidationIssueCode.INVALID_DATE_RANGE,
                    "$prefix.expiresAt",
                )
            }

            // Package data is recorded only when the package id and client both resolve and this
            // id was not recorded before. For a duplicate id, the first package's client, days and
            // units are used.
            val packageId = idOrNull(package_.id, packageIds)
            val clientId = relationshipId(
                rawId = package_.clientId,
                entity = BackupEntityKind.CLIENT_PACKAGE,
                path = "$prefix.clientId",
                targetIds = clientIds,
            )
            if (packageId != null && clientId != null && packageId !in packageClientIds) {
                packageClientIds[packageId] = clientId
                packageValidityPeriods[packageId] = PackageValidityPeriod(
                    startsAt = startsAt,
                    expiresAt = expiresAt,
                )
                // An invalid total is left out of the map, so the overuse check skips this
                // package. It does not compare against an invalid ceiling.
                if (totalUnitsAreValid) {
                    packageTotalUnits[packageId] = package_.totalUnits
                }
                if (validPriorUsedUnits != null) {
                    packagePriorUsedUnits[packageId] = validPriorUsedUnits
                }
            }
        }
    }

    /**
     * A link is skipped when either the appointment or the package has no recorded client, because
     * that failure was already reported. Each mismatch adds an issue at the path
     * appointments.plannedPackageId, which has no index.
     */
    private fun validatePlannedPackageLinks() {
        plannedPackageLinks.forEach { link ->
            val appointmentClientId = appointmentClientIds[link.appointmentId] ?: return@forEach
            val packageClientId = packageClientIds[link.packageId] ?: return@forEach
            if (appointmentClientId != packageClientId) {
                add(
                    BackupEntityKind.APPOINTMENT,
                    BackupValidationIssueCode.RELATIONSHIP_CLIENT_MISMATCH,
                    "appointments.plannedPackageId",
                )
            }
        }
    }

    /**
     * Per-row checks run first. The duplicate-appointment and overuse totals are checked only
     * after every usage has been added to the two counting maps.
     */
    private fun validateUsages() {
        envelope.packageUsages.forEachIndexed { index, usage ->
            val prefix = "packageUsages[$index]"
            // Field checks run before the reference checks, so their issues appear first and are
            // recorded even when a reference fails.
            val fields = validateUsageFields(usage, prefix)
            val packageId = relationshipId(
                rawId = usage.packageId,
                entity = BackupEntityKind.PACKAGE_USAGE,
                path = "$prefix.packageId",
                targetIds = packageIds,
            )
            val appointmentId = relationshipId(
                rawId = usage.appointmentId,
                entity = BackupEntityKind.PACKAGE_USAGE,
                path = "$prefix.appointmentId",
                targetIds = appointmentIds,
            )
            // Rows whose own id, package or appointment does not resolve stop here. They are left
            // out of the client, date and counting checks, and their reference failures were
            // already reported.
            if (idOrNull(usage.id, usageIds) == null || packageId == null || appointmentId == null) {
                return@forEachIndexed
            }

            // A mismatch is reported only when both sides have a recorded client. A missing entry
            // means its own check already failed.
            val packageClientId = packageClientIds[packageId]
            val appointmentClientId = appointmentClientIds[appointmentId]
            if (
                packageClientId != null &&
                appointmentClientId != null &&
                packageClientId != appointmentClientId
            ) {
                add(
                    BackupEntityKind.PACKAGE_USAGE,
                    BackupValidationIssueCode.RELATIONSHIP_CLIENT_MISMATCH,
                    "$prefix.appointmentId",
                )
            }

            // usedAt must fall inside the package's inclusive day range in PACKAGE_DAY_ZONE. The
            // check is skipped when usedAt failed to parse or the package has no recorded period.
            val validityPeriod = packageValidityPeriods[packageId]
            if (
                fields.usedAt != null &&
                validityPeriod != null &&
                !DomainTime.isWithinInclusiveCalendarDayRange(
                    fields.usedAt,
                    validityPeriod.startsAt,
                    validityPeriod.expiresAt,
                    PACKAGE_DAY_ZONE,
                )
            ) {
                add(
                    BackupEntityKind.PACKAGE_USAGE,
                    BackupValidationIssueCode.INVALID_DATE_RANGE,
                    "$prefix.usedAt",
                )
            }

            // Returned usages still pass through the client and day checks above. They do not
            // count toward duplicate usages per appointment or toward used units.
            if (fields.isReturned) {
                return@forEachIndexed
            }
            // Counted before the units check, so a usage with invalid units still counts toward
            // the duplicate-appointment check.
            usageCountByAppointmentId[appointmentId] =
                usageCountByAppointmentId.getOrDefault(appointmentId, 0) + 1
            // Adds this usage's units to the package's running sum. For example, 5 already used
            // plus 3 gives 8. If sumIntsOrNull returns null, the issue is reported on units and
            // the previous sum is kept.
            if (fields.unitsAreValid) {
                CheckedArithmetic.sumIntsOrNull(
                    listOf(
                        usageUnitsByPackageId.getOrDefault(packageId, 0),
                        usage.units,
                    ),
                )?.let { usedUnits ->
                    usageUnitsByPackageId[packageId] = usedUnits
                } ?: add(
                    BackupEntityKind.PACKAGE_USAGE,
                    BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                    "$prefix.units",
                )
            }
        }

        // One issue is recorded per appointment with more than one usage, at a path with no index.
        // For example, three usages of one appointment produce a single issue.
        usageCountByAppointmentId.forEach { (_, count) ->
            if (count > 1) {
                add(
                    BackupEntityKind.PACKAGE_USAGE,
                    BackupValidationIssueCode.DUPLICATE_USAGE_FOR_APPOINTMENT,
                    "packageUsages.appointmentId",
                )
            }
        }

        // Used units plus priorUsedUnits must not exceed totalUnits. With total 10, prior 4 and
        // used 7, the sum is 11, which is reported as PACKAGE_OVERUSE. Packages with no counted
        // usage are not checked here. An overflowing sum also counts as overuse.
        usageUnitsByPackageId.forEach { (packageId, usedUnits) ->
            val totalUnits = packageTotalUnits[packageId] ?: return@forEach
            val numericTotalUnits = CheckedArithmetic.sumIntsOrNull(
                listOf(
                    usedUnits,
                    packagePriorUsedUnits.getOrDefault(packageId, 0),
                ),
            )
            if (numericTotalUnits == null || numericTotalUnits > totalUnits) {
                add(
                    BackupEntityKind.PACKAGE_USAGE,
                    BackupValidationIssueCode.PACKAGE_OVERUSE,
                    "packageUsages.packageId",
                )
            }
        }
    }

    /**
     * Checks the units, days and timestamps of one usage. It returns the parsed usedAt, whether
     * the units are valid, and whether the usage counts as returned, for validateUsages to use.
     */
    private fun validateUsageFields(usage: PackageUsageBackupDto, path: String): UsageFieldValidation {
        // Units must be between 1 and MAX_PACKAGE_UNITS. A false result keeps this usage out of
        // the per-package unit sum.
        val unitsAreValid = when {
            usage.units <= 0 -> {
                add(
                    BackupEntityKind.PACKAGE_USAGE,
                    BackupValidationIssueCode.NON_POSITIVE_USAGE_UNITS,
                    "$path.units",
                )
                false
            }
            usage.units > DomainValueLimits.MAX_PACKAGE_UNITS -> {
                add(
                    BackupEntityKind.PACKAGE_USAGE,
                    BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                    "$path.units",
                )
                false
            }
            else -> true
        }
        // In schemas with canonical package days, usedAt is parsed as a calendar day. Otherwise it
        // is parsed as a timestamp, as packages are.
        val usedAt = validatePackageDay(usage.usedAt, BackupEntityKind.PACKAGE_USAGE, "$path.usedAt")
        validateDate(usage.createdAt, BackupEntityKind.PACKAGE_USAGE, "$path.createdAt")
        validateDate(usage.updatedAt, BackupEntityKind.PACKAGE_USAGE, "$path.updatedAt")
        // deletedAt only marks a returned usage in schemas with canonical package days.
        val isReturned = if (usesCanonicalPackageDays) {
            // deletedAt is only parsed when it can mark a usage as returned. Any non-null
            // deletedAt counts as returned, even one that fails to parse.
            validateDate(usage.deletedAt, BackupEntityKind.PACKAGE_USAGE, "$path.deletedAt")
            usage.deletedAt != null
        } else {
            false
        }
        return UsageFieldValidation(
            usedAt = usedAt,
            unitsAreValid = unitsAreValid,
            isReturned = isReturned,
        )
    }

    /**
     * Works in three passes. First it checks fields and links and builds one LedgerRecord per
     * distinct valid id. Then it checks per-kind semantics. Last it checks correction links and
     * amounts across records.
     */
    private fun validateLedger() {
        val records = mutableListOf<LedgerRecord>()
        val recordsById = mutableMapOf<UUID, LedgerRecord>()
        envelope.clientLedgerEntries.forEachIndexed { index, entry ->
            val path = "clientLedgerEntries[$index]"
            // As elsewhere, an invalid or duplicate own id was already reported by collectIds.
            // Here it only decides whether a record is built.
            val entryId = idOrNull(entry.id, ledgerEntryIds)
            val clientId = relationshipId(
                rawId = entry.clientId,
                entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                path = "$path.clientId",
                targetIds = clientIds,
            )
            // Title, kind, currency, magnitude and timestamps are reported here.
            // validateLedgerSemantics therefore does not report an unknown kind or an oversized
            // amount again.
            validateLedgerFields(entry, path)
            // A present appointment link is resolved and checked against the entry's client. The
            // result is null when the reference fails, when the entry's client did not resolve, or
            // when the appointment has no recorded client.
            val appointmentId = entry.appointmentId?.let { rawId ->
                validateLedgerAppointmentLink(rawId, clientId, path)
            }
            val packageId = entry.packageId?.let { rawId ->
                validateLedgerPackageLink(rawId, clientId, path)
            }
            // The reversed entry is resolved against all collected ledger ids, so a correction may
            // point to an entry that appears later in the list.
            val reversedEntryId = optionalRelationshipId(
                rawId = entry.reversesEntryId,
                entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                path = "$path.reversesEntryId",
                targetIds = ledgerEntryIds,
            )
            // A record is built only for the first entry with each id. Later duplicates had their
            // fields checked but take no part in the semantic and graph checks.
            if (entryId != null && entryId !in recordsById) {
                // kind is null when the raw value is unknown. Both later passes skip such records.
                val record = LedgerRecord(
                    id = entryId,
                    entry = entry,
                    kind = ClientLedgerEntryKind.fromRawValue(entry.kind),
                    clientId = clientId,
                    appointmentId = appointmentId,
                    packageId = packageId,
                    reversedEntryId = reversedEntryId,
                    path = path,
                )
                records += record
                recordsById[entryId] = record
            }
        }
        // Only entries that pass every per-kind rule enter this set. The graph pass counts
        // corrections only between members of the set.
        val semanticallyValidIds = buildSet {
            records.forEach { record ->
                if (validateLedgerSemantics(record)) {
                    add(record.id)
                }
            }
        }
        validateLedgerGraph(records, recordsById, semanticallyValidIds)
    }

    /**
     * An unknown kind returns false without a new issue, because validateLedgerFields already
     * reported it. Every rule that fails adds its own issue, so one entry can produce several.
     */
    private fun validateLedgerSemantics(record: LedgerRecord): Boolean {
        val kind = record.kind ?: return false
        val entry = record.entry
        var isValid = true
        // A null balanceDeltaMinor fails every predicate, so each kind that needs an amount also
        // rejects a missing one.
        fun amount(predicate: (Long) -> Boolean): Boolean {
            return entry.balanceDeltaMinor?.let(predicate) == true
        }

        // Records INVALID_LEDGER_ENTRY_SEMANTICS at the given field of this entry and marks the
        // entry invalid. Checking continues, so later rules still report.
        fun reject(field: String) {
            add(
                entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                code = BackupValidationIssueCode.INVALID_LEDGER_ENTRY_SEMANTICS,
                path = "${record.path}.$field",
            )
            isValid = false
        }

        when (kind) {
            ClientLedgerEntryKind.PAYMENT -> {
                // A payment must be positive. It may link an appointment or a package but not
                // both, and linking both is reported on packageId.
                if (!amount { it > 0L }) reject("balanceDeltaMinor")
                if (entry.appointmentId != null && entry.packageId != null) reject("packageId")
            }
            ClientLedgerEntryKind.APPOINTMENT_CHARGE -> {
                // An appointment charge allows zero or a negative amount and needs an appointment
                // link. A package charge, below, must be strictly negative.
                if (!amount { it <= 0L }) reject("balanceDeltaMinor")
                if (entry.appointmentId == null) reject("appointmentId")
                if (entry.packageId != null) reject("packageId")
            }
            ClientLedgerEntryKind.PACKAGE_CHARGE -> {
                if (!amount { it < 0L }) reject("balanceDeltaMinor")
                if (entry.packageId == null) reject("packageId")
                if (entry.appointmentId != null) reject("appointmentId")
            }
            ClientLedgerEntryKind.MANUAL_ADJUSTMENT -> {
                // A manual adjustment may be positive or negative, but not zero, and links neither
                // an appointment nor a package.
                if (!amount { it != 0L }) reject("balanceDeltaMinor")
                if (entry.appointmentId != null) reject("appointmentId")
                if (entry.packageId != null) reject("packageId")
            }
            ClientLedgerEntryKind.APPOINTMENT_REOPENED -> {
                // A reopened-appointment marker carries no amount and needs an appointment link.
                if (entry.balanceDeltaMinor != null) reject("balanceDeltaMinor")
                if (entry.appointmentId == null) reject("appointmentId")
                if (entry.packageId != null) reject("packageId")
            }
            // Both adjustment kinds only need a non-zero amount here. Their target and context are
            // checked in validateLedgerGraph.
            ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
            ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
            -> if (!amount { it != 0L }) reject("balanceDeltaMinor")
            ClientLedgerEntryKind.PAYMENT_REVERSAL ->
                if (!amount { it < 0L }) reject("balanceDeltaMinor")
            // A charge reversal only needs some amount here. Its sign is checked against the
            // target kind in the graph pass through hasValidChargeReversalAmount.
            ClientLedgerEntryKind.CHARGE_REVERSAL ->
                if (entry.balanceDeltaMinor == null) reject("balanceDeltaMinor")
            ClientLedgerEntryKind.MIGRATION_NOTE ->
                if (entry.balanceDeltaMinor != null) reject("balanceDeltaMinor")
        }
        // Kinds for which isLinkedCorrection is true must name a reversed entry. Every other kind
        // must leave reversesEntryId null.
        if (kind.isLinkedCorrection()) {
            if (entry.reversesEntryId == null) reject("reversesEntryId")
        } else if (entry.reversesEntryId != null) {
            reject("reversesEntryId")
        }
        // An oversized amount was already reported as NUMERIC_VALUE_OUT_OF_RANGE in
        // validateLedgerFields. Here it only marks the entry invalid, which keeps it out of the
        // graph totals without a duplicate issue.
        entry.balanceDeltaMinor?.let { balanceDeltaMinor ->
            if (!DomainValueLimits.isValidMoneyMagnitude(balanceDeltaMinor)) {
                isValid = false
            }
        }
        return isValid
    }

    /**
     * In the first phase, each active, fully valid correction is grouped by the entry it corrects
     * and sorted into adjustments and reversals. In the second phase, each target is checked for
     * extra reversals and for reversal amounts that do not mirror its adjusted amount.
     */
    private fun validateLedgerGraph(
        records: List<LedgerRecord>,
        recordsById: Map<UUID, LedgerRecord>,
        semanticallyValidIds: Set<UUID>,
    ) {
        val adjustmentsByReversedId = mutableMapOf<UUID, MutableList<LedgerRecord>>()
        val reversalsByReversedId = mutableMapOf<UUID, MutableList<LedgerRecord>>()
        // A record is skipped when it has no kind or no reversed id, when it is not a linked
        // correction, or when it failed semantics. An unresolved reversed id was already reported
        // by optionalRelationshipId.
        records.forEach { record ->
            val kind = record.kind ?: return@forEach
            val reversedEntryId = record.reversedEntryId ?: return@forEach
            if (!kind.isLinkedCorrection() || record.id !in semanticallyValidIds) {
                return@forEach
            }
            val target = recordsById[reversedEntryId] ?: return@forEach
            var isValidCorrection = true

            // The kind pairing itself comes from isValidCorrectionTarget. A mismatch is reported
            // on reversesEntryId.
            if (!kind.isValidCorrectionTarget(target.kind)) {
                add(
                    entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    code = BackupValidationIssueCode.INVALID_LEDGER_CORRECTION_TARGET,
                    path = "${record.path}.reversesEntryId",
                )
                isValidCorrection = false
            }
            // Applies only to charge reversals, whose sign was left open in
            // validateLedgerSemantics. Here the sign is judged against the target's kind.
            if (
                kind == ClientLedgerEntryKind.CHARGE_REVERSAL &&
                    !hasValidChargeReversalAmount(record.entry.balanceDeltaMinor, target.kind)
            ) {
                add(
                    entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    code = BackupValidationIssueCode.INVALID_LEDGER_ENTRY_SEMANTICS,
                    path = "${record.path}.balanceDeltaMinor",
                )
                isValidCorrection = false
            }
            // An inactive reversal of a manual adjustment must mirror the adjustment amount exactly.
            if (
                kind == ClientLedgerEntryKind.CHARGE_REVERSAL &&
                    target.kind == ClientLedgerEntryKind.MANUAL_ADJUSTMENT &&
                    !record.isActive &&
                    target.id in semanticallyValidIds &&
                    run {
                        // The expected amount is the negated adjustment amount. For example, an
                        // adjustment of 500 needs an inactive reversal of -500. If negation
                        // returns null, that also counts as a mismatch.
                        val expectedDelta = target.entry.balanceDeltaMinor
                            ?.let(CheckedArithmetic::negateOrNull)
                        expectedDelta == null || record.entry.balanceDeltaMinor != expectedDelta
                    }
            ) {
                add(
                    entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    code = BackupValidationIssueCode.LEDGER_CORRECTION_AMOUNT_MISMATCH,
                    path = "${record.path}.balanceDeltaMinor",
                )
                isValidCorrection = false
            }
            // An active correction may not point to an inactive target. The isActive flags come
            // from LedgerRecord.
            if (record.isActive && !target.isActive) {
                add(
                    entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    code = BackupValidationIssueCode.INVALID_LEDGER_CORRECTION_TARGET,
                    path = "${record.path}.reversesEntryId",
                )
                isValidCorrection = false
            }
            val clientId = record.clientId
            val targetClientId = target.clientId
            // If either client id is null, the correction is only marked invalid. The failed
            // client reference was already reported when the record was built.
            if (clientId == null || targetClientId == null) {
                isValidCorrection = false
            } else if (clientId != targetClientId) {
                add(
                    entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    code = BackupValidationIssueCode.RELATIONSHIP_CLIENT_MISMATCH,
                    path = "${record.path}.reversesEntryId",
                )
                isValidCorrection = false
            }
            // Appointment and package context is compared only when both records report valid
            // context relationships. For example, a reversal naming a different appointment than
            // its charge is reported on appointmentId.
            if (!record.hasValidContextRelationships || !target.hasValidContextRelationships) {
                isValidCorrection = false
            } else {
                if (record.appointmentId != target.appointmentId) {
                    add(
                        entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                        code = BackupValidationIssueCode.LEDGER_CORRECTION_CONTEXT_MISMATCH,
                        path = "${record.path}.appointmentId",
                    )
                    isValidCorrection = false
                }
                if (record.packageId != target.packageId) {
                    add(
                        entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                        code = BackupValidationIssueCode.LEDGER_CORRECTION_CONTEXT_MISMATCH,
                        path = "${record.path}.packageId",
                    )
                    isValidCorrection = false
                }
            }
            // Only active corrections that passed every check above, and whose target passed
            // semantics, count toward the duplicate and amount checks. Adjustments and reversals
            // are kept in separate lists.
            if (isValidCorrection && target.id in semanticallyValidIds && record.isActive) {
                when (kind) {
                    ClientLedgerEntryKind.PAYMENT_ADJUSTMENT,
                    ClientLedgerEntryKind.CHARGE_ADJUSTMENT,
                    ->
                        adjustmentsByReversedId.getOrPut(reversedEntryId) { mutableListOf() }.add(record)
                    ClientLedgerEntryKind.PAYMENT_REVERSAL,
                    ClientLedgerEntryKind.CHARGE_REVERSAL,
                    -> reversalsByReversedId.getOrPut(reversedEntryId) { mutableListOf() }.add(record)
                    else -> Unit
                }
            }
        }

        // Corrections are grouped per target in record order, so the first active reversal of each
        // target is the one accepted.
        records.forEach { target ->
            if (target.id !in semanticallyValidIds) return@forEach
            val reversals = reversalsByReversedId[target.id].orEmpty()
            // Every active reversal after the first is reported. For example, three active
            // reversals of one payment produce two issues.
            reversals.drop(1).forEach { reversal ->
                add(
                    entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    code = BackupValidationIssueCode.DUPLICATE_ACTIVE_LEDGER_REVERSAL,
                    path = "${reversal.path}.reversesEntryId",
                )
            }
            val adjustments = adjustmentsByReversedId[target.id].orEmpty()
            // The effective amount is the target's own amount plus all of its counted adjustments.
            // When it cannot be computed, the reversal amounts are not compared.
            val effectiveAmount = validateLedgerEffectiveAmount(target, adjustments)
            // Each reversal must equal the negated effective amount. For example, a payment of
            // 1000 with an adjustment of -200 gives 800, so every reversal must be -800.
            effectiveAmount?.let(CheckedArithmetic::negateOrNull)?.let { expectedReversal ->
                reversals.forEach { reversal ->
                    if (reversal.entry.balanceDeltaMinor != expectedReversal) {
                        add(
                            entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                            code = BackupValidationIssueCode.LEDGER_CORRECTION_AMOUNT_MISMATCH,
                            path = "${reversal.path}.balanceDeltaMinor",
                        )
                    }
                }
            }
        }
    }

    /**
     * Adds the adjustments to the target's amount in list order. It returns null when the result
     * is missing or leaves the range allowed for the target's kind, and records an issue only for
     * overflow or for a range violation.
     */
    private fun validateLedgerEffectiveAmount(
        target: LedgerRecord,
        adjustments: List<LedgerRecord>,
    ): Long? {
        val kind = target.kind ?: return null
        // A target without an amount returns null with no issue, which also skips the reversal
        // amount check.
        var effectiveAmount = target.entry.balanceDeltaMinor ?: return null
        for (adjustment in adjustments) {
            val delta = adjustment.entry.balanceDeltaMinor
            if (delta == null) {
                return null
            }
            // Overflow while adding an adjustment is reported on that adjustment's amount, and no
            // effective amount is returned.
            val nextAmount = CheckedArithmetic.addOrNull(
                effectiveAmount,
                delta,
            )
            if (nextAmount == null) {
                add(
                    entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    code = BackupValidationIssueCode.LEDGER_CORRECTION_AMOUNT_MISMATCH,
                    path = "${adjustment.path}.balanceDeltaMinor",
                )
                return null
            }
            effectiveAmount = nextAmount
        }
        // Payments must stay between 1 and MAX_MONEY_MINOR, charges must stay at or below zero
        // within the money magnitude, and manual adjustments must stay non-zero. The else branch
        // returns from the function directly, so other kinds skip the issue below.
        return when (kind) {
            ClientLedgerEntryKind.PAYMENT -> effectiveAmount.takeIf { amount ->
                amount in 1L..DomainValueLimits.MAX_MONEY_MINOR
            }
            ClientLedgerEntryKind.APPOINTMENT_CHARGE,
            ClientLedgerEntryKind.PACKAGE_CHARGE,
            -> effectiveAmount.takeIf { amount ->
                DomainValueLimits.isValidMoneyMagnitude(amount) && amount <= 0L
            }
            ClientLedgerEntryKind.MANUAL_ADJUSTMENT ->
                effectiveAmount.takeIf { amount ->
                    DomainValueLimits.isValidMoneyMagnitude(amount) && amount != 0L
                }
            else -> return null
        } ?: run {
            // The issue points at the last adjustment, or at the target when it has no
            // adjustments. For example, a payment of 300 with an adjustment of -300 gives 0, which
            // is reported on that adjustment.
            add(
                entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
                code = BackupValidationIssueCode.LEDGER_CORRECTION_AMOUNT_MISMATCH,
                path = (adjustments.lastOrNull()?.path ?: target.path) + ".balanceDeltaMinor",
            )
            null
        }
    }

    private fun validateLedgerFields(entry: ClientLedgerEntryBackupDto, path: String) {
        if (DomainText.required(entry.title) == null) {
            add(
                BackupEntityKind.CLIENT_LEDGER_ENTRY,
                BackupValidationIssueCode.EMPTY_REQUIRED_TEXT,
                "$path.title",
            )
        }
        if (ClientLedgerEntryKind.fromRawValue(entry.kind) == null) {
            add(
                BackupEntityKind.CLIENT_LEDGER_ENTRY,
                BackupValidationIssueCode.UNKNOWN_ENUM_VALUE,
                "$path.kind",
            )
        }
        // RUB is the only accepted currency code. The comparison is exact and case-sensitive, so a
        // lowercase code is rejected.
        if (entry.currencyCode != "RUB") {
            add(
                BackupEntityKind.CLIENT_LEDGER_ENTRY,
                BackupValidationIssueCode.UNSUPPORTED_CURRENCY,
                "$path.currencyCode",
            )
        }
        // Only an amount that is present is checked here. Whether the amount must be present
        // depends on the kind and is checked in validateLedgerSemantics.
        entry.balanceDeltaMinor?.let { balanceDeltaMinor ->
            if (!DomainValueLimits.isValidMoneyMagnitude(balanceDeltaMinor)) {
                add(
                    BackupEntityKind.CLIENT_LEDGER_ENTRY,
                    BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                    "$path.balanceDeltaMinor",
                )
            }
        }
        validateDate(entry.occurredAt, BackupEntityKind.CLIENT_LEDGER_ENTRY, "$path.occurredAt")
        validateDate(entry.createdAt, BackupEntityKind.CLIENT_LEDGER_ENTRY, "$path.createdAt")
        validateDate(entry.updatedAt, BackupEntityKind.CLIENT_LEDGER_ENTRY, "$path.updatedAt")
        validateDate(entry.voidedAt, BackupEntityKind.CLIENT_LEDGER_ENTRY, "$path.voidedAt")
    }

    /**
     * Returns null when the reference fails, when the entry's client did not resolve, or when the
     * appointment has no recorded client. A client mismatch is reported but still returns the
     * appointment id.
     */
    private fun validateLedgerAppointmentLink(
        rawId: String,
        clientId: UUID?,
        path: String,
    ): UUID? {
        val appointmentId = relationshipId(
            rawId = rawId,
            entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
            path = "$path.appointmentId",
            targetIds = appointmentIds,
        ) ?: return null
        val resolvedClientId = clientId ?: return null
        val appointmentClientId = appointmentClientIds[appointmentId] ?: return null
        if (appointmentClientId != resolvedClientId) {
            add(
                BackupEntityKind.CLIENT_LEDGER_ENTRY,
                BackupValidationIssueCode.RELATIONSHIP_CLIENT_MISMATCH,
                "$path.appointmentId",
            )
        }
        return appointmentId
    }

    /**
     * Works like validateLedgerAppointmentLink, but resolves against packageIds and compares with
     * packageClientIds.
     */
    private fun validateLedgerPackageLink(
        rawId: String,
        clientId: UUID?,
        path: String,
    ): UUID? {
        val packageId = relationshipId(
            rawId = rawId,
            entity = BackupEntityKind.CLIENT_LEDGER_ENTRY,
            path = "$path.packageId",
            targetIds = packageIds,
        ) ?: return null
        val resolvedClientId = clientId ?: return null
        val packageClientId = packageClientIds[packageId] ?: return null
        if (packageClientId != resolvedClientId) {
            add(
                BackupEntityKind.CLIENT_LEDGER_ENTRY,
                BackupValidationIssueCode.RELATIONSHIP_CLIENT_MISMATCH,
                "$path.packageId",
            )
        }
        return packageId
    }

    /**
     * Builds one ExpenseRecord per distinct valid id, holding its resolved replacement target. The
     * graph check then runs over those records.
     */
    private fun validateExpenses() {
        val records = mutableListOf<ExpenseRecord>()
        val recordsById = mutableMapOf<UUID, ExpenseRecord>()
        envelope.expenses.forEachIndexed { index, expense ->
            val path = "expenses[$index]"
            val expenseId = idOrNull(expense.id, expenseIds)
            validateExpenseFields(expense, path)
            // The replaced expense is resolved against all collected expense ids, so an expense
            // may replace one that appears later.
            val replacedExpenseId = optionalRelationshipId(
                rawId = expense.replacesExpenseId,
                entity = BackupEntityKind.EXPENSE,
                path = "$path.replacesExpenseId",
                targetIds = expenseIds,
            )
            // Later duplicates of an id are left out of the replacement graph, as with ledger
            // entries.
            if (expenseId != null && expenseId !in recordsById) {
                ExpenseRecord(
                    id = expenseId,
                    replacedExpenseId = replacedExpenseId,
                    path = path,
                ).also { record ->
                    records += record
                    recordsById[expenseId] = record
                }
            }
        }
        validateExpenseGraph(records)
    }

    /**
     * Each expense may replace at most one other, and each target may be replaced by at most one
     * expense. Self-replacement, a second replacer of the same target, and cycles are each
     * reported as INVALID_EXPENSE_REPLACEMENT_GRAPH.
     */
    private fun validateExpenseGraph(records: List<ExpenseRecord>) {
        val replacedIdByExpenseId = mutableMapOf<UUID, UUID>()
        val pathByExpenseId = mutableMapOf<UUID, String>()
        val replacerIdByTargetId = mutableMapOf<UUID, UUID>()
        records.forEach { record ->
            val replacedExpenseId = record.replacedExpenseId ?: return@forEach
            val path = "${record.path}.replacesExpenseId"
            // A self-replacement is reported and left out of the maps, so the cycle walk does not
            // see it as a one-node cycle and report it twice.
            if (replacedExpenseId == record.id) {
                add(
                    BackupEntityKind.EXPENSE,
                    BackupValidationIssueCode.INVALID_EXPENSE_REPLACEMENT_GRAPH,
                    path,
                )
                return@forEach
            }
            replacedIdByExpenseId[record.id] = replacedExpenseId
            pathByExpenseId[record.id] = path
            // putIfAbsent keeps the first replacer of a target. Every later replacer of the same
            // target is reported at its own path.
            if (replacerIdByTargetId.putIfAbsent(replacedExpenseId, record.id) != null) {
                add(
                    BackupEntityKind.EXPENSE,
                    BackupValidationIssueCode.INVALID_EXPENSE_REPLACEMENT_GRAPH,
                    path,
                )
            }
        }

        // Walk each replacement chain once and report the link that closes a cycle.
        val visited = mutableSetOf<UUID>()
        records.forEach { record ->
            if (record.id in visited) return@forEach
            val walkedIds = mutableListOf<UUID>()
            val walkedPositions = mutableMapOf<UUID, Int>()
            var currentId = record.id
            // A walk stops when it reaches an expense visited in an earlier walk. Any cycle
            // through that expense was already reported, so it is not reported again.
            while (currentId !in visited) {
                walkedPositions[currentId] = walkedIds.size
                walkedIds += currentId
                // An expense that replaces nothing ends the chain without an issue.
                val nextId = replacedIdByExpenseId[currentId] ?: break
                if (nextId in walkedPositions) {
                    pathByExpenseId[currentId]?.let { path ->
                        add(
                            BackupEntityKind.EXPENSE,
                            BackupValidationIssueCode.INVALID_EXPENSE_REPLACEMENT_GRAPH,
                            path,
                        )
                    }
                    break
                }
                currentId = nextId
            }
            // Every expense on this walk is marked visited, so each one is walked only once across
            // the whole loop.
            visited += walkedIds
        }
    }

    private fun validateExpenseFields(expense: ExpenseBackupDto, path: String) {
        if (DomainText.required(expense.title) == null) {
            add(
                BackupEntityKind.EXPENSE,
                BackupValidationIssueCode.EMPTY_REQUIRED_TEXT,
                "$path.title",
            )
        }
        when {
            // The amount must be between 1 and MAX_MONEY_MINOR inclusive, with the lower and upper
            // bounds reported under different codes.
            expense.amountMinor <= 0L -> add(
                BackupEntityKind.EXPENSE,
                BackupValidationIssueCode.NON_POSITIVE_AMOUNT,
                "$path.amountMinor",
            )
            expense.amountMinor > DomainValueLimits.MAX_MONEY_MINOR -> add(
                BackupEntityKind.EXPENSE,
                BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE,
                "$path.amountMinor",
            )
        }
        // As with ledger entries, RUB is the only accepted currency code.
        if (expense.currencyCode != "RUB") {
            add(
                BackupEntityKind.EXPENSE,
                BackupValidationIssueCode.UNSUPPORTED_CURRENCY,
                "$path.currencyCode",
            )
        }
        validateDate(expense.occurredAt, BackupEntityKind.EXPENSE, "$path.occurredAt")
        validateDate(expense.createdAt, BackupEntityKind.EXPENSE, "$path.createdAt")
        validateDate(expense.updatedAt, BackupEntityKind.EXPENSE, "$path.updatedAt")
        validateDate(expense.voidedAt, BackupEntityKind.EXPENSE, "$path.voidedAt")
    }

    private fun validateCalendarBlocks() {
        envelope.calendarBlocks.forEachIndexed { index, block ->
            val prefix = "calendarBlocks[$index]"
            if (DomainText.required(block.title) == null) {
                add(
                    BackupEntityKind.CALENDAR_BLOCK,
                    BackupValidationIssueCode.EMPTY_REQUIRED_TEXT,
                    "$prefix.title",
                )
            }
            val startsAt = validateDate(
                value = block.startsAt,
                entity = BackupEntityKind.CALENDAR_BLOCK,
                path = "$prefix.startsAt",
            )
            val endsAt = validateDate(
                value = block.endsAt,
                entity = BackupEntityKind.CALENDAR_BLOCK,
                path = "$prefix.endsAt",
            )
            // The range is compared only when both ends parsed. An end equal to the start is
            // rejected, so a block must have positive length.
            if (startsAt != null && endsAt != null && startsAt >= endsAt) {
                add(
                    BackupEntityKind.CALENDAR_BLOCK,
                    BackupValidationIssueCode.INVALID_DATE_RANGE,
                    "$prefix.endsAt",
                )
            }
            // The identifier is reported whenever isValidZoneId rejects it.
            if (!isValidZoneId(block.timeZoneIdentifier)) {
                add(
                    BackupEntityKind.CALENDAR_BLOCK,
                    BackupValidationIssueCode.INVALID_TIME_ZONE,
                    "$prefix.timeZoneIdentifier",
                )
            }
            validateDate(block.createdAt, BackupEntityKind.CALENDAR_BLOCK, "$prefix.createdAt")
            validateDate(block.updatedAt, BackupEntityKind.CALENDAR_BLOCK, "$prefix.updatedAt")
            validateDate(block.deletedAt, BackupEntityKind.CALENDAR_BLOCK, "$prefix.deletedAt")
        }
    }

    /**
     * Checks schedules first, then their versions, then weekly intervals, then day overrides and
     * their intervals. Deleted rows are format-checked but left out of the uniqueness, overlap and
     * interval-count rules.
     */
    private fun validateScheduling() {
        val activeSchedulePaths = mutableListOf<String>()
        envelope.workSchedules.forEachIndexed { index, schedule ->
            val path = "workSchedules[$index]"
            if (!isValidZoneId(schedule.timeZoneIdentifier)) {
                add(
                    BackupEntityKind.WORK_SCHEDULE,
                    BackupValidationIssueCode.INVALID_TIME_ZONE,
                    "$path.timeZoneIdentifier",
                )
            }
            validateDate(schedule.createdAt, BackupEntityKind.WORK_SCHEDULE, "$path.createdAt")
            validateDate(schedule.updatedAt, BackupEntityKind.WORK_SCHEDULE, "$path.updatedAt")
            validateDate(schedule.deletedAt, BackupEntityKind.WORK_SCHEDULE, "$path.deletedAt")
            if (schedule.deletedAt == null) {
                activeSchedulePaths += path
            }
        }
        // Only one schedule may lack deletedAt. Every active schedule after the first is reported,
        // so three active schedules produce issues on the second and third.
        activeSchedulePaths.drop(1).forEach { path ->
            add(
                BackupEntityKind.WORK_SCHEDULE,
                BackupValidationIssueCode.DUPLICATE_ACTIVE_SCHEDULE,
                "$path.deletedAt",
            )
        }

        // Active versions must be unique per schedule and effective date. The key uses the raw
        // date string, and only after that string passed the canonical check.
        val seenVersionDates = mutableSetOf<ScheduleDateKey>()
        envelope.workScheduleVersions.forEachIndexed { index, version ->
            val path = "workScheduleVersions[$index]"
            val scheduleId = relationshipId(
                rawId = version.workScheduleId,
                entity = BackupEntityKind.WORK_SCHEDULE_VERSION,
                path = "$path.workScheduleId",
                targetIds = workScheduleIds,
            )
            val hasCanonicalLocalDate = SchedulingPersistedValues
                .isCanonicalLocalDate(version.effectiveFromLocalDate)
            if (!hasCanonicalLocalDate) {
                add(
                    BackupEntityKind.WORK_SCHEDULE_VERSION,
                    BackupValidationIssueCode.INVALID_LOCAL_DATE,
                    "$path.effectiveFromLocalDate",
                )
            }
            validateDate(version.createdAt, BackupEntityKind.WORK_SCHEDULE_VERSION, "$path.createdAt")
            validateDate(version.updatedAt, BackupEntityKind.WORK_SCHEDULE_VERSION, "$path.updatedAt")
            validateDate(version.deletedAt, BackupEntityKind.WORK_SCHEDULE_VERSION, "$path.deletedAt")
            // A version is skipped when it is deleted, when its schedule did not resolve, or when
            // its date is not canonical. Only active, comparable versions can collide.
            if (
                version.deletedAt == null &&
                scheduleId != null &&
                hasCanonicalLocalDate &&
                !seenVersionDates.add(ScheduleDateKey(scheduleId, version.effectiveFromLocalDate))
            ) {
                add(
                    BackupEntityKind.WORK_SCHEDULE_VERSION,
                    BackupValidationIssueCode.DUPLICATE_EFFECTIVE_DATE,
                    "$path.effectiveFromLocalDate",
                )
            }
        }

        // Active intervals with a resolved version, a known weekday and a valid range are grouped
        // by version and raw weekday, so overlap is checked per day of each version.
        val workIntervals = mutableMapOf<ScheduleWeekdayKey, MutableList<MinuteIntervalRecord>>()
        envelope.workScheduleIntervals.forEachIndexed { index, interval ->
            val path = "workScheduleIntervals[$index]"
            val versionId = relationshipId(
                rawId = interval.scheduleVersionId,
                entity = BackupEntityKind.WORK_SCHEDULE_INTERVAL,
                path = "$path.scheduleVersionId",
                targetIds = workScheduleVersionIds,
            )
            val hasValidWeekday = ScheduleWeekday.fromRawValue(interval.weekday) != null
            if (!hasValidWeekday) {
                add(
                    BackupEntityKind.WORK_SCHEDULE_INTERVAL,
                    BackupValidationIssueCode.UNKNOWN_ENUM_VALUE,
                    "$path.weekday",
                )
            }
            // Both the start and end minutes go to SchedulingPersistedValues. A rejected pair is
            // reported on endMinute.
            val hasValidRange = SchedulingPersistedValues
                .isValidMinuteRange(interval.startMinute, interval.endMinute)
            if (!hasValidRange) {
                add(
                    BackupEntityKind.WORK_SCHEDULE_INTERVAL,
                    BackupValidationIssueCode.INVALID_INTERVAL,
                    "$path.endMinute",
                )
            }
            validateDate(interval.createdAt, BackupEntityKind.WORK_SCHEDULE_INTERVAL, "$path.createdAt")
            validateDate(interval.updatedAt, BackupEntityKind.WORK_SCHEDULE_INTERVAL, "$path.updatedAt")
            validateDate(interval.deletedAt, BackupEntityKind.WORK_SCHEDULE_INTERVAL, "$path.deletedAt")
            if (
                interval.deletedAt == null &&
                versionId != null &&
                hasValidWeekday &&
                hasValidRange
            ) {
                workIntervals
                    .getOrPut(ScheduleWeekdayKey(versionId, interval.weekday)) { mutableListOf() }
                    .add(MinuteIntervalRecord(interval.startMinute, interval.endMinute, path))
            }
        }
        validateNoOverlap(workIntervals.values, BackupEntityKind.WORK_SCHEDULE_INTERVAL)

        val seenOverrideDates = mutableSetOf<ScheduleDateKey>()
        // Holds the kind of each active override whose own id and kind are valid. For duplicate
        // ids, the first is kept. It is used for the interval-count rule at the end.
        val activeOverrideKinds = mutableMapOf<UUID, ScheduleDayOverrideKind>()
        envelope.scheduleDayOverrides.forEachIndexed { index, override ->
            val path = "scheduleDayOverrides[$index]"
            val overrideId = idOrNull(override.id, dayOverrideIds)
            val scheduleId = relationshipId(
                rawId = override.workScheduleId,
                entity = BackupEntityKind.SCHEDULE_DAY_OVERRIDE,
                path = "$path.workScheduleId",
                targetIds = workScheduleIds,
            )
            val hasCanonicalLocalDate = SchedulingPersistedValues.isCanonicalLocalDate(override.localDate)
            if (!hasCanonicalLocalDate) {
                add(
                    BackupEntityKind.SCHEDULE_DAY_OVERRIDE,
                    BackupValidationIssueCode.INVALID_LOCAL_DATE,
                    "$path.localDate",
                )
            }
            val kind = ScheduleDayOverrideKind.fromRawValue(override.kind)
            if (kind == null) {
                add(
                    BackupEntityKind.SCHEDULE_DAY_OVERRIDE,
                    BackupValidationIssueCode.UNKNOWN_ENUM_VALUE,
                    "$path.kind",
                )
            }
            validateDate(override.createdAt, BackupEntityKind.SCHEDULE_DAY_OVERRIDE, "$path.createdAt")
            validateDate(override.updatedAt, BackupEntityKind.SCHEDULE_DAY_OVERRIDE, "$path.updatedAt")
            validateDate(override.deletedAt, BackupEntityKind.SCHEDULE_DAY_OVERRIDE, "$path.deletedAt")
            // Deleted overrides still get their format checks. They are left out of the kind rule
            // and the one-override-per-day rule.
            if (override.deletedAt == null) {
                if (overrideId != null && kind != null) {
                    activeOverrideKinds.putIfAbsent(overrideId, kind)
                }
                if (
                    scheduleId != null &&
                    hasCanonicalLocalDate &&
                    !seenOverrideDates.add(ScheduleDateKey(scheduleId, override.localDate))
                ) {
                    add(
                        BackupEntityKind.SCHEDULE_DAY_OVERRIDE,
                        BackupValidationIssueCode.DUPLICATE_DAY_OVERRIDE,
                        "$path.localDate",
                    )
                }
            }
        }

        // Intervals are grouped by the override they reference. This grouping does not look at
        // whether that override is deleted.
        val overrideIntervals =
            mutableMapOf<UUID, MutableList<MinuteIntervalRecord>>()
        envelope.scheduleDayOverrideIntervals.forEachIndexed { index, interval ->
            val path = "scheduleDayOverrideIntervals[$index]"
            val overrideId = relationshipId(
                rawId = interval.dayOverrideId,
                entity = BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL,
                path = "$path.dayOverrideId",
                targetIds = dayOverrideIds,
            )
            val hasValidRange = SchedulingPersistedValues
                .isValidMinuteRange(interval.startMinute, interval.endMinute)
            if (!hasValidRange) {
                add(
                    BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL,
                    BackupValidationIssueCode.INVALID_INTERVAL,
                    "$path.endMinute",
                )
            }
            validateDate(
                interval.createdAt,
                BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL,
                "$path.createdAt",
            )
            validateDate(
                interval.updatedAt,
                BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL,
                "$path.updatedAt",
            )
            validateDate(
                interval.deletedAt,
                BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL,
                "$path.deletedAt",
            )
            // Only active intervals with a resolved override and a valid range are counted or
            // checked for overlap.
            if (interval.deletedAt == null && overrideId != null && hasValidRange) {
                overrideIntervals
                    .getOrPut(overrideId) { mutableListOf() }
                    .add(MinuteIntervalRecord(interval.startMinute, interval.endMinute, path))
            }
        }
        validateNoOverlap(overrideIntervals.values, BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL)

        // A DAY_OFF override must have no counted intervals, and a CUSTOM_HOURS override must have
        // at least one. Each violation adds an issue at the path scheduleDayOverrides, which has
        // no index.
        activeOverrideKinds.forEach { (overrideId, kind) ->
            val intervalCount = overrideIntervals[overrideId]?.size ?: 0
            if (
                (kind == ScheduleDayOverrideKind.DAY_OFF && intervalCount != 0) ||
                (kind == ScheduleDayOverrideKind.CUSTOM_HOURS && intervalCount == 0)
            ) {
                add(
                    BackupEntityKind.SCHEDULE_DAY_OVERRIDE,
                    BackupValidationIssueCode.INVALID_DAY_OVERRIDE_SEMANTICS,
                    "scheduleDayOverrides",
                )
            }
        }
    }

    /**
     * Sorts each group by start, then end, then path, and sweeps once while tracking the furthest
     * end seen. Any interval that starts before that end overlaps an earlier one. The path
     * tiebreak keeps the reported interval the same from run to run.
     */
    private fun validateNoOverlap(
        groups: Collection<List<MinuteIntervalRecord>>,
        entity: BackupEntityKind,
    ) {
        groups.forEach { intervals ->
            val ordered = intervals.sortedWith(
                compareBy<MinuteIntervalRecord> { interval -> interval.startMinute }
                    .thenBy { interval -> interval.endMinute }
                    .thenBy { interval -> interval.path },
            )
            // Starts at -1, so the first interval in each group is never reported unless its start
            // is negative.
            var previousEnd = -1
            ordered.forEach { interval ->
                if (interval.startMinute < previousEnd) {
                    add(
                        entity = entity,
                        code = BackupValidationIssueCode.OVERLAPPING_INTERVALS,
                        path = "${interval.path}.startMinute",
                    )
                }
                // Taking the maximum keeps a long interval's end. With 0–300, 60–90 and 120–180,
                // both later intervals are reported, even though 60–90 ends before 120.
                previousEnd = maxOf(previousEnd, interval.endMinute)
            }
        }
    }

    /**
     * Parses every raw id and keeps the first of each value. An unparseable id is reported as
     * INVALID_UUID and a repeat as DUPLICATE_ID, at that row's index. If rows 0 and 2 share an id,
     * only row 2 is reported.
     */
    private fun collectIds(
        values: List<String>,
        entity: BackupEntityKind,
        collectionPath: String,
    ): Set<UUID> {
        val ids = mutableSetOf<UUID>()
        values.forEachIndexed { index, rawId ->
            val id = rawId.toUuidOrNull()
            if (id == null) {
                add(entity, BackupValidationIssueCode.INVALID_UUID, "$collectionPath[$index].id")
            } else if (!ids.add(id)) {
                add(entity, BackupValidationIssueCode.DUPLICATE_ID, "$collectionPath[$index].id")
            }
        }
        return ids
    }

    /**
     * Resolves a required reference. It adds INVALID_UUID for bad syntax and MISSING_RELATIONSHIP
     * for an id outside targetIds, and returns null in both cases.
     */
    private fun relationshipId(
        rawId: String,
        entity: BackupEntityKind,
        path: String,
        targetIds: Set<UUID>,
    ): UUID? {
        val id = rawId.toUuidOrNull()
        if (id == null) {
            add(entity, BackupValidationIssueCode.INVALID_UUID, path)
            return null
        }
        if (id !in targetIds) {
            add(entity, BackupValidationIssueCode.MISSING_RELATIONSHIP, path)
            return null
        }
        return id
    }

    /**
     * A null reference returns null with no issue, so optional links are checked only when
     * present.
     */
    private fun optionalRelationshipId(
        rawId: String?,
        entity: BackupEntityKind,
        path: String,
        targetIds: Set<UUID>,
    ): UUID? {
        return rawId?.let { relationshipId(it, entity, path, targetIds) }
    }

    /**
     * Returns null without an issue, because collectIds already reported bad or duplicate ids. A
     * duplicated id still resolves, since the set holds its value.
     */
    private fun idOrNull(rawId: String, ids: Set<UUID>): UUID? {
        return rawId.toUuidOrNull()?.takeIf(ids::contains)
    }

    /**
     * Recomputed from the schema version on every access. It decides both how package days are
     * parsed and whether a usage's deletedAt counts as a return.
     */
    private val usesCanonicalPackageDays: Boolean
        get() = BackupEnvelope.usesCanonicalPackageDays(envelope.schemaVersion)

    /**
     * A null value returns null with no issue. Older schemas parse package days as full timestamps
     * through validateDate. Canonical schemas use BackupCalendarDayCodec and report its rejection
     * as INVALID_DATE.
     */
    private fun validatePackageDay(
        value: String?,
        entity: BackupEntityKind,
        path: String,
    ): Instant? {
        if (value == null) return null
        if (!usesCanonicalPackageDays) {
            return validateDate(value, entity, path)
        }
        return BackupCalendarDayCodec.parseOrNull(value).also { instant ->
            if (instant == null) {
                add(
                    entity = entity,
                    code = BackupValidationIssueCode.INVALID_DATE,
                    path = path,
                )
            }
        }
    }

    /**
     * null means the field is absent and is not an error. Only a Failure from BackupTimestampCodec
     * adds INVALID_DATE and returns null.
     */
    private fun validateDate(
        value: String?,
        entity: BackupEntityKind,
        path: String,
    ): Instant? {
        if (value == null) {
            return null
        }
        return when (val result = BackupTimestampCodec.parse(value)) {
            is BackupTimestampResult.Success -> result.value
            is BackupTimestampResult.Failure -> {
                add(entity, BackupValidationIssueCode.INVALID_DATE, path)
                null
            }
        }
    }

    /**
     * The only way issues grow during validation. It stops appending once the list reaches
     * maximumValidationIssueCount, a count that includes the initial issues. Later issues are
     * dropped silently, but all checks keep running.
     */
    private fun add(
        entity: BackupEntityKind,
        code: BackupValidationIssueCode,
        path: String,
    ) {
        if (issues.size >= importLimits.maximumValidationIssueCount) {
            return
        }
        issues += BackupValidationIssue(entity = entity, code = code, path = path)
    }

    /**
     * Carries the results of validateUsageFields back to validateUsages. That lets the row loop
     * decide on the date check, the unit sum and the return skip without repeating any parsing.
     */
    private data class UsageFieldValidation(
        val usedAt: Instant?,
        val unitsAreValid: Boolean,
        val isReturned: Boolean,
    )

    private companion object {
        /**
         * Every package validity check and usage-day check uses this one zone, taken from
         * DomainTime.
         */
        val PACKAGE_DAY_ZONE: ZoneId = DomainTime.PACKAGE_DAY_ZONE
    }
}
