/*
 * Failure kinds for a ledger mutation: unavailable, or not saved.
 */
package app.velvitix.feature.accounting.ui

enum class LedgerEntryMutationFailure { UNAVAILABLE, SAVE_FAILED }
