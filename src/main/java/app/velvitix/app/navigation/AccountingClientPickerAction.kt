/*
 * Pairs each client picker action with its raw string; fromRawValue returns the first action whose
 * string matches exactly, or null when none matches.
 */
package app.velvitix.app.navigation

public enum class AccountingClientPickerAction(public val rawValue: String) {
    PAYMENT("payment"),
    PACKAGE("package"),
    ;

    public companion object {
        public fun fromRawValue(value: String): AccountingClientPickerAction? = entries.firstOrNull { action ->
            action.rawValue == value
        }
    }
}
