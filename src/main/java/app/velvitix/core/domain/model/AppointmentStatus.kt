/*
 * Lists appointment states and marks which ones still occupy time in the schedule; isClosed is
 * just the inverse of that flag.
 */
package app.velvitix.core.domain.model

enum class AppointmentStatus(
    val rawValue: String,
    val blocksScheduling: Boolean,
) {
    REQUESTED(rawValue = "requested", blocksScheduling = true),
    CONFIRMED(rawValue = "confirmed", blocksScheduling = true),
    COMPLETED(rawValue = "completed", blocksScheduling = false),
    CANCELLED(rawValue = "cancelled", blocksScheduling = false);

    val isClosed: Boolean
        get() = !blocksScheduling

    companion object {
        private val valuesByRawValue = entries.associateBy { it.rawValue }

        /**
         * Exact, case-sensitive lookup; unknown text returns null.
         */
        fun fromRawValue(rawValue: String): AppointmentStatus? = valuesByRawValue[rawValue]
    }
}
