/*
 * Bundles shared Today inputs; package settings and ledger track loading separately, while regular
 * appointments default to enabled.
 */
package app.velvitix.feature.today.ui

import app.velvitix.core.domain.ledger.ClientLedgerIndex

internal data class TodaySharedReadState(
    val packageSettings: TodaySharedValueState<Boolean>,
    val areRegularAppointmentsEnabled: Boolean = true,
    val ledger: TodaySharedValueState<ClientLedgerIndex>
)
