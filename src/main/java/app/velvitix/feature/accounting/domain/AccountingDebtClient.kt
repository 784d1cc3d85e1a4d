/*
 * Pairs a client with the positive amount, in minor units, they owe.
 */
package app.velvitix.feature.accounting.domain

import app.velvitix.core.domain.model.Client

data class AccountingDebtClient(
    val client: Client,
    val debtMinor: Long,
)
