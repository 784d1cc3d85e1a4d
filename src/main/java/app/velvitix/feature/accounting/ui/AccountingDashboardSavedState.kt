/*
 * Loads and stores dashboard snapshots; restore may return null, so callers need a fallback.
 */
package app.velvitix.feature.accounting.ui

interface AccountingDashboardSavedState {
    fun restore(): AccountingDashboardSavedSnapshot?
    fun save(snapshot: AccountingDashboardSavedSnapshot)
}
