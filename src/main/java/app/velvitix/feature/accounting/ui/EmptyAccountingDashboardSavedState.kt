/*
 * A no-op saved state for the accounting dashboard. restore always returns null, and save drops
 * the snapshot.
 */
package app.velvitix.feature.accounting.ui

object EmptyAccountingDashboardSavedState : AccountingDashboardSavedState {
    override fun restore(): AccountingDashboardSavedSnapshot? = null

    override fun save(snapshot: AccountingDashboardSavedSnapshot) = Unit
}
