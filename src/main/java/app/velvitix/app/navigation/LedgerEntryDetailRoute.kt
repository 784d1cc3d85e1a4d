/*
 * Serializable navigation route carrying one ledger entry id, under a fixed serialized name.
 */
package app.velvitix.app.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ledger_entry_detail")
data class LedgerEntryDetailRoute(val ledgerEntryId: String) : VelvitixRoute
