/*
 * Converts between the stored entity classes and the domain models, returning every outcome as
 * EntityMappingResult instead of throwing. Reading an entity resolves any stored enum raw value
 * first, then checks that each instant survives storage as epoch milliseconds, then builds the
 * domain value through its validating factory, and finally rebuilds an entity from that value and
 * requires it to equal the original. Writing checks only instant representability before copying
 * fields, except for packages, which also need a zone to validate their validity range. The
 * private helpers at the end fix this check order and build the failure values.
 */
package app.velvitix.core.data.mapper

import app.velvitix.core.database.entity.AppointmentEntity
import app.velvitix.core.database.entity.AppointmentServiceLineEntity
import app.velvitix.core.database.entity.ClientEntity
import app.velvitix.core.database.entity.ClientLedgerEntryEntity
import app.velvitix.core.database.entity.ClientPackageEntity
import app.velvitix.core.database.entity.ExpenseEntity
import app.velvitix.core.database.entity.PackageUsageEntity
import app.velvitix.core.database.entity.ServiceEntity
import app.velvitix.core.domain.model.Appointment
import app.velvitix.core.domain.model.AppointmentServiceLine
import app.velvitix.core.domain.model.AppointmentStatus
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientLedgerEntryKind
import app.velvitix.core.domain.model.ClientPackage
import app.velvitix.core.domain.model.ClientPackageStatus
import app.velvitix.core.domain.model.Expense
import app.velvitix.core.domain.model.PackageUsage
import app.velvitix.core.domain.model.Service

import java.time.Instant
import java.time.ZoneId

/**
 * Nullable timestamps pass the instant check when null; a non-null one fails it when it has
 * sub-millisecond precision or lies outside the Long millisecond range. InvalidModel results when
 * Client.createOrNull returns null or when the rebuilt entity is not == to this one, so any field
 * the factory alters rejects the whole row.
 */
fun ClientEntity.toDomain(): EntityMappingResult<Client> =
    mapEntity(
        modelType = PersistedModelType.CLIENT,
        hasRepresentableInstants = areRoomRepresentable(
            birthday,
            createdAt,
            updatedAt,
            archivedAt,
        ),
        createDomain = {
            Client.createOrNull(
                id = id,
                name = name,
                phone = phone,
                importantInfo = importantInfo,
                note = note,
                birthday = birthday,
                source = source,
                createdAt = createdAt,
                updatedAt = updatedAt,
                archivedAt = archivedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )

/**
 * Only the four instants are checked on the way out; no other field is validated here, so the
 * entity carries whatever the domain value holds.
 */
fun Client.toEntity(): EntityMappingResult<ClientEntity> =
    mapDomain(
        modelType = PersistedModelType.CLIENT,
        hasRepresentableInstants = areRoomRepresentable(
            birthday,
            createdAt,
            updatedAt,
            archivedAt,
        ),
        createEntity = { toEntityUnchecked() },
    )

private fun Client.toEntityUnchecked(): ClientEntity =
    ClientEntity(
        id = id,
        name = name,
        phone = phone,
        importantInfo = importantInfo,
        note = note,
        birthday = birthday,
        source = source,
        createdAt = createdAt,
        updatedAt = updatedAt,
        archivedAt = archivedAt,
    )

fun AppointmentEntity.toDomain(): EntityMappingResult<Appointment> {
    // An unrecognized status string returns UnknownRawValue before any instant or factory check
    // runs, so that error wins even when the row has other problems.
    val status = AppointmentStatus.fromRawValue(statusRawValue)
        ?: return unknownRawValue(PersistedEnumField.APPOINTMENT_STATUS)
    // The round trip rebuilds statusRawValue from status.rawValue, so if fromRawValue accepts a
    // raw string whose canonical rawValue differs, the comparison fails and the row is reported as
    // InvalidModel rather than read.
    return mapEntity(
        modelType = PersistedModelType.APPOINTMENT,
        hasRepresentableInstants = areRoomRepresentable(
            startsAt,
            createdAt,
            updatedAt,
            deletedAt,
        ),
        createDomain = {
            Appointment.createOrNull(
                id = id,
                clientId = clientId,
                startsAt = startsAt,
                durationMinutes = durationMinutes,
                serviceName = serviceName,
                priceMinor = priceMinor,
                note = note,
                plannedPackageId = plannedPackageId,
                seriesId = seriesId,
                status = status,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )
}

/**
 * Same instant set as reading; the enum needs no check here because the domain holds a resolved
 * status.
 */
fun Appointment.toEntity(): EntityMappingResult<AppointmentEntity> =
    mapDomain(
        modelType = PersistedModelType.APPOINTMENT,
        hasRepresentableInstants = areRoomRepresentable(
            startsAt,
            createdAt,
            updatedAt,
            deletedAt,
        ),
        createEntity = { toEntityUnchecked() },
    )

/**
 * The status is written back through its rawValue, which is the only non-identity field conversion
 * in this copy.
 */
private fun Appointment.toEntityUnchecked(): AppointmentEntity =
    AppointmentEntity(
        id = id,
        clientId = clientId,
        startsAt = startsAt,
        durationMinutes = durationMinutes,
        serviceName = serviceName,
        priceMinor = priceMinor,
        note = note,
        plannedPackageId = plannedPackageId,
        seriesId = seriesId,
        statusRawValue = status.rawValue,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
    )

fun ClientLedgerEntryEntity.toDomain(): EntityMappingResult<ClientLedgerEntry> {
    // Same ordering as appointments: an unknown kind string is reported before instants or the
    // factory are looked at.
    val kind = ClientLedgerEntryKind.fromRawValue(kindRawValue)
        ?: return unknownRawValue(PersistedEnumField.CLIENT_LEDGER_ENTRY_KIND)
    // voidedAt is included in the instant check even though it is usually null; a null value
    // passes it.
    return mapEntity(
        modelType = PersistedModelType.CLIENT_LEDGER_ENTRY,
        hasRepresentableInstants = areRoomRepresentable(
            occurredAt,
            createdAt,
            updatedAt,
            voidedAt,
        ),
        createDomain = {
            ClientLedgerEntry.createOrNull(
                id = id,
                clientId = clientId,
                kind = kind,
                balanceDeltaMinor = balanceDeltaMinor,
                currencyCode = currencyCode,
                occurredAt = occurredAt,
                title = title,
                note = note,
                appointmentId = appointmentId,
                packageId = packageId,
                reversesEntryId = reversesEntryId,
                metadataJson = metadataJson,
                createdAt = createdAt,
                updatedAt = updatedAt,
                voidedAt = voidedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )
}

/**
 * Mirrors the read-side instant set so that anything written can be read back past the instant
 * check.
 */
fun ClientLedgerEntry.toEntity(): EntityMappingResult<ClientLedgerEntryEntity> =
    mapDomain(
        modelType = PersistedModelType.CLIENT_LEDGER_ENTRY,
        hasRepresentableInstants = areRoomRepresentable(
            occurredAt,
            createdAt,
            updatedAt,
            voidedAt,
        ),
        createEntity = { toEntityUnchecked() },
    )

/**
 * kind is stored through kind.rawValue; all other fields, including metadataJson, are copied
 * unchanged.
 */
private fun ClientLedgerEntry.toEntityUnchecked(): ClientLedgerEntryEntity =
    ClientLedgerEntryEntity(
        id = id,
        clientId = clientId,
        kindRawValue = kind.rawValue,
        balanceDeltaMinor = balanceDeltaMinor,
        currencyCode = currencyCode,
        occurredAt = occurredAt,
        title = title,
        note = note,
        appointmentId = appointmentId,
        packageId = packageId,
        reversesEntryId = reversesEntryId,
        metadataJson = metadataJson,
        createdAt = createdAt,
        updatedAt = updatedAt,
        voidedAt = voidedAt,
    )

/**
 * No enum fields here, so the result depends only on the instant check, Expense.createOrNull, and
 * the round trip comparison.
 */
fun ExpenseEntity.toDomain(): EntityMappingResult<Expense> =
    mapEntity(
        modelType = PersistedModelType.EXPENSE,
        hasRepresentableInstants = areRoomRepresentable(
            occurredAt,
            createdAt,
            updatedAt,
            voidedAt,
        ),
        createDomain = {
            Expense.createOrNull(
                id = id,
                title = title,
                amountMinor = amountMinor,
                currencyCode = currencyCode,
                occurredAt = occurredAt,
                note = note,
                replacesExpenseId = replacesExpenseId,
                createdAt = createdAt,
                updatedAt = updatedAt,
                voidedAt = voidedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )

/**
 * Checks the same four instants as reading and performs no other validation.
 */
fun Expense.toEntity(): EntityMappingResult<ExpenseEntity> =
    mapDomain(
        modelType = PersistedModelType.EXPENSE,
        hasRepresentableInstants = areRoomRepresentable(
            occurredAt,
            createdAt,
            updatedAt,
            voidedAt,
        ),
        createEntity = { toEntityUnchecked() },
    )

private fun Expense.toEntityUnchecked(): ExpenseEntity =
    ExpenseEntity(
        id = id,
        title = title,
        amountMinor = amountMinor,
        currencyCode = currencyCode,
        occurredAt = occurredAt,
        note = note,
        replacesExpenseId = replacesExpenseId,
        createdAt = createdAt,
        updatedAt = updatedAt,
        voidedAt = voidedAt,
    )

fun ClientPackageEntity.toDomain(): EntityMappingResult<ClientPackage> {
    // Unknown package status strings fail with UnknownRawValue before the five instants are
    // checked.
    val status = ClientPackageStatus.fromRawValue(statusRawValue)
        ?: return unknownRawValue(PersistedEnumField.CLIENT_PACKAGE_STATUS)
    // Reading takes no zone, so the hasValidValidityRange check used when writing does not run
    // here; only what fromPersistedOrNull enforces applies to stored rows.
    return mapEntity(
        modelType = PersistedModelType.CLIENT_PACKAGE,
        hasRepresentableInstants = areRoomRepresentable(
            purchasedAt,
            startsAt,
            expiresAt,
            createdAt,
            updatedAt,
        ),
        createDomain = {
            ClientPackage.fromPersistedOrNull(
                id = id,
                clientId = clientId,
                title = title,
                totalUnits = totalUnits,
                priorUsedUnits = priorUsedUnits,
                referencePriceMinor = referencePriceMinor,
                purchasedAt = purchasedAt,
                startsAt = startsAt,
                expiresAt = expiresAt,
                status = status,
                createdAt = createdAt,
                updatedAt = updatedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )
}

/**
 * Unlike the other writers this one is written out by hand because it needs a zone for the range
 * check and so cannot use mapDomain.
 */
fun ClientPackage.toEntity(zoneId: ZoneId): EntityMappingResult<ClientPackageEntity> {
    // The instant check runs first, so a package with both a sub-millisecond timestamp and a bad
    // range reports UnrepresentableInstant.
    if (!areRoomRepresentable(purchasedAt, startsAt, expiresAt, createdAt, updatedAt)) {
        return unrepresentableInstant(PersistedModelType.CLIENT_PACKAGE)
    }
    // The range is judged in the given zone, so the same package can pass for one ZoneId and fail
    // for another.
    if (!hasValidValidityRange(zoneId)) {
        return invalidModel(PersistedModelType.CLIENT_PACKAGE)
    }
    // Both checks passed; the copy itself cannot fail.
    return EntityMappingResult.Success(toEntityUnchecked())
}

/**
 * status is stored through rawValue; this copy is also what the read-side lossless check compares
 * against.
 */
private fun ClientPackage.toEntityUnchecked(): ClientPackageEntity =
    ClientPackageEntity(
        id = id,
        clientId = clientId,
        title = title,
        totalUnits = totalUnits,
        priorUsedUnits = priorUsedUnits,
        referencePriceMinor = referencePriceMinor,
        purchasedAt = purchasedAt,
        startsAt = startsAt,
        expiresAt = expiresAt,
        statusRawValue = status.rawValue,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

/**
 * Four instants are checked, with deletedAt allowed to be null like the other nullable timestamps.
 */
fun PackageUsageEntity.toDomain(): EntityMappingResult<PackageUsage> =
    mapEntity(
        modelType = PersistedModelType.PACKAGE_USAGE,
        hasRepresentableInstants = areRoomRepresentable(
            usedAt,
            createdAt,
            updatedAt,
            deletedAt,
        ),
        createDomain = {
            PackageUsage.createOrNull(
                id = id,
                packageId = packageId,
                appointmentId = appointmentId,
                units = units,
                usedAt = usedAt,
                note = note,
                createdAt = createdAt,
                updatedAt = updatedAt,
                deletedAt = deletedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )

/**
 * Writing checks only the instants, matching the read-side set.
 */
fun PackageUsage.toEntity(): EntityMappingResult<PackageUsageEntity> =
    mapDomain(
        modelType = PersistedModelType.PACKAGE_USAGE,
        hasRepresentableInstants = areRoomRepresentable(
            usedAt,
            createdAt,
            updatedAt,
            deletedAt,
        ),
        createEntity = { toEntityUnchecked() },
    )

private fun PackageUsage.toEntityUnchecked(): PackageUsageEntity =
    PackageUsageEntity(
        id = id,
        packageId = packageId,
        appointmentId = appointmentId,
        units = units,
        usedAt = usedAt,
        note = note,
        createdAt = createdAt,
        updatedAt = updatedAt,
        deletedAt = deletedAt,
    )

/**
 * Services carry only bookkeeping timestamps, so just three instants are checked.
 */
fun ServiceEntity.toDomain(): EntityMappingResult<Service> =
    mapEntity(
        modelType = PersistedModelType.SERVICE,
        hasRepresentableInstants = areRoomRepresentable(
            createdAt,
            updatedAt,
            archivedAt,
        ),
        createDomain = {
            Service.createOrNull(
                id = id,
                title = title,
                defaultDurationMinutes = defaultDurationMinutes,
                defaultPriceMinor = defaultPriceMinor,
                createdAt = createdAt,
                updatedAt = updatedAt,
                archivedAt = archivedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )

/**
 * Mirrors the read-side instant check; no other field is validated.
 */
fun Service.toEntity(): EntityMappingResult<ServiceEntity> =
    mapDomain(
        modelType = PersistedModelType.SERVICE,
        hasRepresentableInstants = areRoomRepresentable(
            createdAt,
            updatedAt,
            archivedAt,
        ),
        createEntity = { toEntityUnchecked() },
    )

private fun Service.toEntityUnchecked(): ServiceEntity =
    ServiceEntity(
        id = id,
        title = title,
        defaultDurationMinutes = defaultDurationMinutes,
        defaultPriceMinor = defaultPriceMinor,
        createdAt = createdAt,
        updatedAt = updatedAt,
        archivedAt = archivedAt,
    )

/**
 * Only createdAt and updatedAt exist here, so the instant check covers two values.
 */
fun AppointmentServiceLineEntity.toDomain(): EntityMappingResult<AppointmentServiceLine> =
    mapEntity(
        modelType = PersistedModelType.APPOINTMENT_SERVICE_LINE,
        hasRepresentableInstants = areRoomRepresentable(createdAt, updatedAt),
        createDomain = {
            AppointmentServiceLine.createOrNull(
                id = id,
                appointmentId = appointmentId,
                serviceId = serviceId,
                title = title,
                durationMinutes = durationMinutes,
                priceMinor = priceMinor,
                sortIndex = sortIndex,
                createdAt = createdAt,
                updatedAt = updatedAt,
            )
        },
        isLossless = { domain -> domain.toEntityUnchecked() == this },
    )

/**
 * Same two instants as reading; the copy runs only when both pass.
 */
fun AppointmentServiceLine.toEntity(): EntityMappingResult<AppointmentServiceLineEntity> =
    mapDomain(
        modelType = PersistedModelType.APPOINTMENT_SERVICE_LINE,
        hasRepresentableInstants = areRoomRepresentable(createdAt, updatedAt),
        createEntity = { toEntityUnchecked() },
    )

private fun AppointmentServiceLine.toEntityUnchecked(): AppointmentServiceLineEntity =
    AppointmentServiceLineEntity(
        id = id,
        appointmentId = appointmentId,
        serviceId = serviceId,
        title = title,
        durationMinutes = durationMinutes,
        priceMinor = priceMinor,
        sortIndex = sortIndex,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )

// A mapped domain value is accepted only if mapping it back yields the same entity.
private inline fun <Domain : Any> mapEntity(
    modelType: PersistedModelType,
    hasRepresentableInstants: Boolean,
    createDomain: () -> Domain?,
    isLossless: (Domain) -> Boolean,
): EntityMappingResult<Domain> {
    // This check comes first and is needed separately because the round trip compares in-memory
    // values, which still match for a sub-millisecond instant; precision loss would otherwise go
    // unnoticed until storage.
    if (!hasRepresentableInstants) return unrepresentableInstant(modelType)
    // A null from the factory means the stored fields broke a domain rule, reported the same way
    // as a failed round trip.
    val domain = createDomain() ?: return invalidModel(modelType)
    // Round trip equality rejects rows the factory would accept only after changing them, so a
    // successful read is exactly what is stored.
    return if (isLossless(domain)) {
        EntityMappingResult.Success(domain)
    } else {
        invalidModel(modelType)
    }
}

/**
 * Writing has no lossless check; the domain factory is relied on for field validity and only
 * instant precision is checked.
 */
private inline fun <Entity : Any> mapDomain(
    modelType: PersistedModelType,
    hasRepresentableInstants: Boolean,
    createEntity: () -> Entity,
): EntityMappingResult<Entity> =
    if (hasRepresentableInstants) {
        // Because the function is inline, createEntity runs only on this branch, so no entity is
        // built when the check fails.
        EntityMappingResult.Success(createEntity())
    } else {
        unrepresentableInstant(modelType)
    }

/**
 * Null arguments count as representable, and an empty argument list gives true.
 */
private fun areRoomRepresentable(vararg instants: Instant?): Boolean =
    instants.all { instant -> instant == null || instant.isRoomRepresentable() }

// True when the instant survives a round trip through epoch milliseconds unchanged.
private fun Instant.isRoomRepresentable(): Boolean =
    try {
        // For example, Instant.ofEpochSecond(0, 1_500_000) gives toEpochMilli 1, and
        // ofEpochMilli(1) has 1_000_000 nanos, so the comparison is false; instants beyond the
        // Long millisecond range make toEpochMilli throw.
        Instant.ofEpochMilli(toEpochMilli()) == this
    } catch (e: ArithmeticException) {
        // Overflow in toEpochMilli means the value cannot be stored as milliseconds, so it is
        // treated as unrepresentable instead of being thrown.
        false
    }

/**
 * Together with the next two builders this keeps every failure wrapped in
 * EntityMappingResult.Failure, tagged with the model type or enum field involved.
 */
private fun invalidModel(modelType: PersistedModelType): EntityMappingResult.Failure =
    EntityMappingResult.Failure(EntityMappingError.InvalidModel(modelType))

private fun unrepresentableInstant(
    modelType: PersistedModelType,
): EntityMappingResult.Failure =
    EntityMappingResult.Failure(EntityMappingError.UnrepresentableInstant(modelType))

/**
 * Tagged with the enum field instead of the model type, so callers can tell which stored column
 * held the unrecognized string.
 */
private fun unknownRawValue(field: PersistedEnumField): EntityMappingResult.Failure =
    EntityMappingResult.Failure(EntityMappingError.UnknownRawValue(field))
