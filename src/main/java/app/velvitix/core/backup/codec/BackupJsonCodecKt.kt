/*
 * Helpers for backup envelopes: canonical JSON with recursively sorted object keys, clearing
 * package usage deletion markers, checking that package dates are canonical calendar days or
 * absent, and lifting a version-one envelope into the current shape.
 */
package app.velvitix.core.backup.codec

import app.velvitix.core.backup.dto.BackupEnvelope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Object keys are sorted in string order, and associate keeps that order. Array element order is
 * kept, and primitives and nulls return unchanged.
 */
internal fun JsonElement.sortedKeysRecursively(): JsonElement = when (this) {
    is JsonArray -> JsonArray(map(JsonElement::sortedKeysRecursively))
    is JsonObject -> JsonObject(
        entries.sortedBy { it.key }.associate { (key, value) -> key to value.sortedKeysRecursively() },
    )
    else -> this
}

// Clears the deletion marker on every package usage once any usage carries one.
internal fun BackupEnvelope.withoutPackageUsageTombstones(): BackupEnvelope {
    // Returns the same instance when no marker is set, which skips the copy.
    if (packageUsages.none { it.deletedAt != null }) return this
    return copy(packageUsages = packageUsages.map { usage ->
        usage.copy(deletedAt = null)
    })
}

/**
 * Null dates pass the check, and empty lists yield true.
 */
internal fun BackupEnvelope.hasCanonicalPackageDays(): Boolean = clientPackages.all {
    it.purchasedAt.isCanonicalPackageDayOrAbsent() &&
        it.startsAt.isCanonicalPackageDayOrAbsent() && it.expiresAt.isCanonicalPackageDayOrAbsent()
} && packageUsages.all { it.usedAt.isCanonicalPackageDayOrAbsent() }

private fun String?.isCanonicalPackageDayOrAbsent(): Boolean =
    this == null || BackupCalendarDayCodec.isCanonical(this)

/**
 * Copies the fields unchanged, schemaVersion included. A null ledger list becomes empty, and the
 * six trailing positional fields are filled with empty lists.
 */
internal fun LegacyBackupEnvelopeV1.toCurrentEnvelope(): BackupEnvelope = BackupEnvelope(
    schemaVersion = schemaVersion,
    exportedAt = exportedAt,
    metadata = metadata,
    clients = clients,
    appointments = appointments,
    clientPackages = clientPackages,
    packageUsages = packageUsages,
    clientLedgerEntries = clientLedgerEntries.orEmpty(),
    expenses = expenses,
    services = services,
    appointmentServiceLines = appointmentServiceLines,
    emptyList(),
    emptyList(),
    emptyList(),
    emptyList(),
    emptyList(),
    emptyList(),
)
