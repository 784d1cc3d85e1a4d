/*
 * Pairs each client action with its raw string form, and converts strings back.
 */
package app.velvitix.app.navigation

enum class TodayClientAction(val rawValue: String) {
    APPOINTMENT("appointment"),
    PAYMENT("payment"),
    PACKAGE("package"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Payment" returns null.
         */
        fun fromRawValue(value: String): TodayClientAction? = entries.firstOrNull { it.rawValue == value }
    }
}
