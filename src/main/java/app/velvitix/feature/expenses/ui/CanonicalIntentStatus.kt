/*
 * Enumerates three intent states: PENDING, EXACT and CONFLICT.
 */
package app.velvitix.feature.expenses.ui

internal enum class CanonicalIntentStatus {
    PENDING,
    EXACT,
    CONFLICT,
}
