/*
 * Names each kind of backup entity for validation: the envelope itself plus fourteen entity kinds,
 * matching the fourteen collections the import limits count.
 */
package app.velvitix.core.backup.validation

enum class BackupEntityKind {
    ENVELOPE,
    CLIENT,
    APPOINTMENT,
    CLIENT_PACKAGE,
    PACKAGE_USAGE,
    CLIENT_LEDGER_ENTRY,
    EXPENSE,
    SERVICE,
    APPOINTMENT_SERVICE_LINE,
    CALENDAR_BLOCK,
    WORK_SCHEDULE,
    WORK_SCHEDULE_VERSION,
    WORK_SCHEDULE_INTERVAL,
    SCHEDULE_DAY_OVERRIDE,
    SCHEDULE_DAY_OVERRIDE_INTERVAL
}
