/*
 * Compares a stored ledger entry with the entry the code expects to have generated, field by
 * field.
 */
package app.velvitix.feature.appointments.data

import app.velvitix.core.domain.model.ClientLedgerEntry

/**
 * Returns true only when all fifteen listed fields are equal; any other property is ignored, and a
 * differing updatedAt or voidedAt alone makes it false.
 */
internal fun ClientLedgerEntry.matchesGeneratedEntry(expected: ClientLedgerEntry): Boolean =
    id == expected.id &&
        clientId == expected.clientId &&
        kind == expected.kind &&
        balanceDeltaMinor == expected.balanceDeltaMinor &&
        currencyCode == expected.currencyCode &&
        occurredAt == expected.occurredAt &&
        title == expected.title &&
        note == expected.note &&
        appointmentId == expected.appointmentId &&
        packageId == expected.packageId &&
        reversesEntryId == expected.reversesEntryId &&
        metadataJson == expected.metadataJson &&
        createdAt == expected.createdAt &&
        updatedAt == expected.updatedAt &&
        voidedAt == expected.voidedAt
