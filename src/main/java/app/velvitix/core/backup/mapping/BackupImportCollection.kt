/*
 * Names the fourteen canonical backup collections, one for each list field of
 * BackupExportSnapshot, declared in that same order.
 */
package app.velvitix.core.backup.mapping

/**
 * A canonical backup collection.
 */
enum class BackupImportCollection {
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
