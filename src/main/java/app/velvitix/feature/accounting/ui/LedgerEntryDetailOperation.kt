/*
 * The stages of a detail operation: idle, saving, awaiting a refresh and a failed refresh.
 */
package app.velvitix.feature.accounting.ui

enum class LedgerEntryDetailOperation {
    Idle,
    Saving,
    AwaitingRefresh,
    RefreshFailed,
}
