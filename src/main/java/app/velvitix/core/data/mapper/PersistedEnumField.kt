/*
 * Names the stored enum fields that an UnknownRawValue error can report.
 */
package app.velvitix.core.data.mapper

enum class PersistedEnumField {
    APPOINTMENT_STATUS,
    CLIENT_LEDGER_ENTRY_KIND,
    CLIENT_PACKAGE_STATUS,
    SCHEDULE_WEEKDAY,
    SCHEDULE_DAY_OVERRIDE_KIND,
}
