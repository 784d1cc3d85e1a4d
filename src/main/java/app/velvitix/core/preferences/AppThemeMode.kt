/*
 * Theme choices, each paired with a raw string for storage.
 */
package app.velvitix.core.preferences

enum class AppThemeMode(val rawValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        private val valuesByRawValue = entries.associateBy(AppThemeMode::rawValue)

        /**
         * Any string matching no rawValue yields null.
         */
        fun fromRawValue(rawValue: String): AppThemeMode? {
            return valuesByRawValue[rawValue]
        }
    }
}
