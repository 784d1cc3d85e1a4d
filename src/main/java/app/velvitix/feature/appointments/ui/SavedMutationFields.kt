/*
 * A flat set of string fields for a saved mutation. Only type is required, and every other field
 * defaults to an empty string.
 */
package app.velvitix.feature.appointments.ui

internal data class SavedMutationFields(
    val type: String,
    val expectedStatus: String = "",
    val expectedUpdatedAt: String = "",
    val priceMinor: String = "",
    val sourceBalanceMinor: String = "",
    val packageId: String = "",
    val usageId: String = "",
    val chargeId: String = "",
    val paymentId: String = "",
    val reversalId: String = "",
    val auditId: String = "",
)
