/*
 * Maps each kind of entity tracked in the sync outbox to the string stored for it, with a reverse
 * lookup.
 */
package app.velvitix.core.data.transaction

enum class SyncOutboxEntityType(val rawValue: String) {
    CLIENT("client"),
    APPOINTMENT("appointment"),
    CLIENT_LEDGER_ENTRY("clientLedgerEntry"),
    EXPENSE("expense"),
    CLIENT_PACKAGE("clientPackage"),
    PACKAGE_USAGE("packageUsage"),
    SERVICE("service"),
    CALENDAR_BLOCK("calendarBlock"),
    WORK_SCHEDULE("workSchedule"),
    WORK_SCHEDULE_VERSION("workScheduleVersion"),
    WORK_SCHEDULE_INTERVAL("workScheduleInterval"),
    SCHEDULE_DAY_OVERRIDE("scheduleDayOverride"),
    SCHEDULE_DAY_OVERRIDE_INTERVAL("scheduleDayOverrideInterval"),
    ;

    companion object {
        /**
         * Scans entries for an exact, case-sensitive match: "client" gives CLIENT, while "Client"
         * or an unknown string gives null.
         */
        fun fromRawValue(value: String): SyncOutboxEntityType? {
            return entries.firstOrNull { it.rawValue == value }
        }
    }
}
