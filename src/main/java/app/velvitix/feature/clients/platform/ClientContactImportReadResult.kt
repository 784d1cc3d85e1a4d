/*
 * Outcomes of reading a picked contact selection: the imported records, which may be empty, or
 * whether the selection was too large, invalid or unreadable.
 */
package app.velvitix.feature.clients.platform

sealed interface ClientContactImportReadResult {
    data class Success(
        val records: List<ClientContactImportRecord>,
    ) : ClientContactImportReadResult

    data object SelectionTooLarge : ClientContactImportReadResult

    data object InvalidSelection : ClientContactImportReadResult

    data object DataUnavailable : ClientContactImportReadResult
}
