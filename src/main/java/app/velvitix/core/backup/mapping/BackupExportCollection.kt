/*
 * Names the envelope and each exported collection, so a mapping error can say which part of the
 * payload it came from.
 */
package app.velvitix.core.backup.mapping

public enum class BackupExportCollection {
    ENVELOPE,
    CLIENTS,
    APPOINTMENTS,
    CLIENT_PACKAGES,
    PACKAGE_USAGES,
    CLIENT_LEDGER_ENTRIES,
    EXPENSES,
    SERVICES,
    APPOINTMENT_SERVICE_LINES,
    CALENDAR_BLOCKS,
    WORK_SCHEDULES,
    WORK_SCHEDULE_VERSIONS,
    WORK_SCHEDULE_INTERVALS,
    SCHEDULE_DAY_OVERRIDES,
    SCHEDULE_DAY_OVERRIDE_INTERVALS,
}
