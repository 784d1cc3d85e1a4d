/*
 * Enumerates three create states: ABSENT, EXACT and CONFLICT.
 */
package app.velvitix.feature.expenses.ui

internal enum class CanonicalCreateStatus {
    ABSENT,
    EXACT,
    CONFLICT,
}
