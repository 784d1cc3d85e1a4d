/*
 * Names persisted entity kinds for mapping errors; log lines print the constant's name, so
 * renaming a constant changes log output.
 */
package app.velvitix.core.data.mapper

enum class PersistedModelType {
    CLIENT,
    APPOINTMENT,
    CLIENT_LEDGER_ENTRY,
    EXPENSE,
    CLIENT_PACKAGE,
    PACKAGE_USAGE,
    SERVICE,
    APPOINTMENT_SERVICE_LINE,
    CALENDAR_BLOCK,
    WORK_SCHEDULE,
    WORK_SCHEDULE_VERSION,
    WORK_SCHEDULE_INTERVAL,
    SCHEDULE_DAY_OVERRIDE,
    SCHEDULE_DAY_OVERRIDE_INTERVAL,
    SYNC_OUTBOX_ENTRY,
}
