/*
 * Serializes a reopen command into a JSON string with a fixed key order, so the same ids,
 * timestamp and status always give the same text. Optional ids go through a helper that writes
 * either a quoted UUID or a bare JSON null.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

/**
 * Builds the deterministic replay fingerprint from ids, timestamps and enum wire values only.
 */
fun ReopenAppointmentCommand.replayMetadataJson(): String = buildString {
    append("""{"velvitixMutation":"appointmentReopenV1","expectedStatus":"""")
    append(expectedStatus.rawValue)
    append("""","expectedAppointmentUpdatedAt":"""")
    append(expectedAppointmentUpdatedAt.toString())
    append("""","expectedPackageUsageId":""")
    appendQuotedOrNull(expectedPackageUsage?.usageId)
    append(""","expectedPackageId":""")
    appendQuotedOrNull(expectedPackageUsage?.packageId)
    append(""","expectedActiveChargeId":""")
    appendQuotedOrNull(expectedActiveChargeId)
    append(""","chargeReversalEntryId":"""")
    append(chargeReversalEntryId.toString())
    append(""""}""")
}

/**
 * Writes the literal null for a missing id, so the key is still present in the output.
 */
private fun StringBuilder.appendQuotedOrNull(value: UUID?) {
    if (value == null) {
        append("null")
    } else {
        append('"')
        append(value.toString())
        append('"')
    }
}
