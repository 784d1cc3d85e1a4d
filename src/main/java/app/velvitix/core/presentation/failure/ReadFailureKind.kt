/*
 * Lists the categories of read failure. Each carries a short tag that ReadFailureContent appends
 * to its test tag to name the failing kind.
 */
package app.velvitix.core.presentation.failure

enum class ReadFailureKind(val tag: String) {
    DATABASE_READ("database-read"),
    INVALID_STORED_DATA("invalid-stored-data"),
    DEVICE_SETTINGS_READ("device-settings-read"),
    PERIOD("period"),
    CLIENT_BALANCE("client-balance"),
    ARITHMETIC_OVERFLOW("arithmetic-overflow"),
    APPOINTMENT_COUNT("appointment-count"),
    EXPENSE_HISTORY("expense-history"),
    PACKAGES_PROJECTION("packages-projection"),
}
