/*
 * Lists every syncable entity kind with its wire name, collection name, dependency rank and
 * tombstone flag, and looks kinds up by either name.
 */
package app.velvitix.core.sync.wire

/**
 * Ranks run from 1 to 13 with no gaps or repeats, so sorting by dependencyRank gives one fixed
 * order, such as CLIENT (1) before CLIENT_PACKAGE (9).
 */
enum class SyncEntityType(
    val rawValue: String,
    val collectionName: String,
    val dependencyRank: Int,
    val supportsTombstone: Boolean,
) {
    /**
     * CLIENT, SERVICE, CLIENT_PACKAGE, CLIENT_LEDGER_ENTRY and EXPENSE have supportsTombstone
     * false; the other eight kinds have it true.
     */
    CLIENT("client", "clients", 1, false),
    SERVICE("service", "services", 2, false),
    WORK_SCHEDULE("workSchedule", "workSchedules", 3, true),
    WORK_SCHEDULE_VERSION("workScheduleVersion", "workScheduleVersions", 4, true),
    WORK_SCHEDULE_INTERVAL("workScheduleInterval", "workScheduleIntervals", 5, true),
    SCHEDULE_DAY_OVERRIDE("scheduleDayOverride", "scheduleDayOverrides", 6, true),
    SCHEDULE_DAY_OVERRIDE_INTERVAL("scheduleDayOverrideInterval", "scheduleDayOverrideIntervals", 7, true),
    CALENDAR_BLOCK("calendarBlock", "calendarBlocks", 8, true),
    CLIENT_PACKAGE("clientPackage", "clientPackages", 9, false),
    APPOINTMENT("appointment", "appointments", 10, true),
    PACKAGE_USAGE("packageUsage", "packageUsages", 11, true),
    CLIENT_LEDGER_ENTRY("clientLedgerEntry", "clientLedgerEntries", 12, false),
    EXPENSE("expense", "expenses", 13, false);

    companion object {
        private val valuesByRawValue = entries.associateBy(SyncEntityType::rawValue)
        private val valuesByCollectionName = entries.associateBy(SyncEntityType::collectionName)

        fun fromRawValue(rawValue: String): SyncEntityType? = valuesByRawValue[rawValue]
        /**
         * Both lookups need an exact match: "clients" gives CLIENT here, but "client" gives null.
         */
        fun fromCollectionName(collectionName: String): SyncEntityType? = valuesByCollectionName[collectionName]
    }
}
