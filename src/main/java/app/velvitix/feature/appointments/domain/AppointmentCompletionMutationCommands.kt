/*
 * Serialises priced completion intents into a flat JSON replay record: the extension picks the
 * outcome label and fields, and the private builder writes them in a fixed key order.
 */
package app.velvitix.feature.appointments.domain

import java.util.UUID

// Replay metadata is only produced for priced outcomes; package write-offs and no-charge completions yield null.
internal fun AppointmentCompletionIntent.priceCompletionReplayMetadataJsonOrNull(): String? = when (this) {
    is AppointmentCompletionIntent.PayLater -> completionReplayMetadataJson(
        outcome = "payLater",
        closingPriceMinor = closingPriceMinor,
        expectedSourceLocalBalanceMinor = expectedSourceLocalBalanceMinor,
        paymentEntryId = null,
    )
    is AppointmentCompletionIntent.PaidNow -> completionReplayMetadataJson(
        outcome = "paidNow",
        closingPriceMinor = closingPriceMinor,
        expectedSourceLocalBalanceMinor = expectedSourceLocalBalanceMinor,
        paymentEntryId = paymentEntryId,
    )
    // These cases are listed instead of an else branch, so any new intent added to the sealed
    // interface must be handled here.
    AppointmentCompletionIntent.NoCharge,
    is AppointmentCompletionIntent.WriteOffPackage -> null
}

/**
 * For example, PayLater with 1500 and -200 yields
 * {"masterraMutation":"appointmentCompletionV1","outcome":"payLater","closingPriceMinor":1500,"expectedSourceLocalBalanceMinor":-200,"paymentEntryId":null}.
 */
private fun completionReplayMetadataJson(
    outcome: String,
    closingPriceMinor: Long,
    expectedSourceLocalBalanceMinor: Long,
    paymentEntryId: UUID?,
): String = buildString {
    append("{\"masterraMutation\":\"appointmentCompletionV1\",")
    // No JSON escaping is applied; outcome only ever receives the two literals passed above.
    append("\"outcome\":\"").append(outcome).append("\",")
    append("\"closingPriceMinor\":").append(closingPriceMinor).append(',')
    append("\"expectedSourceLocalBalanceMinor\":").append(expectedSourceLocalBalanceMinor).append(',')
    append("\"paymentEntryId\":")
    // A UUID's string form holds only hex digits and hyphens, so quoting it needs no escaping.
    if (paymentEntryId == null) append("null") else append('"').append(paymentEntryId).append('"')
    append('}')
}
