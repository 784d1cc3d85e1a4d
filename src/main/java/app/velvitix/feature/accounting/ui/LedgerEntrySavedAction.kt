/*
 * Names a completed ledger change, each with a fixed lowercase string.
 */
package app.velvitix.feature.accounting.ui

enum class LedgerEntrySavedAction(val rawValue: String) { CORRECTION("correction"), REVERSAL("reversal") }
