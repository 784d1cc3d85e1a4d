/*
 * Raw string keys for appointment detail launch actions. fromRawValue maps a string back to its
 * entry by exact, case-sensitive match and returns null for null or any unmatched value.
 */
package app.velvitix.feature.appointments.ui

enum class AppointmentDetailLaunchAction(
    val rawValue: String,
) {
    CONFIRM(rawValue = "confirm"),
    COMPLETE(rawValue = "complete"),
    CANCEL(rawValue = "cancel"),
    END_SERIES(rawValue = "endSeries");

    companion object {
        fun fromRawValue(value: String?): AppointmentDetailLaunchAction? =
            entries.firstOrNull { it.rawValue == value }
    }
}
