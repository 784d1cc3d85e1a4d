/*
 * Kinds of problem a Ready state can flag for correction input.
 */
package app.velvitix.feature.accounting.ui

enum class LedgerEntryDetailValidation {
    INVALID_AMOUNT,
    UNCHANGED_AMOUNT,
    CORRECTION_UNAVAILABLE,
    SAVE_FAILED
}
