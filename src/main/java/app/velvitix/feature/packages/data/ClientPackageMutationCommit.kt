package app.velvitix.feature.packages.data

import app.velvitix.core.domain.model.ClientLedgerEntry
import app.velvitix.core.domain.model.ClientPackage

/**
 * Результат сохранения изменения пакета клиента: сохранённый пакет,
 * запись в ledger (если она есть) и исход операции.
 */
data class ClientPackageMutationCommit(
    val clientPackage: ClientPackage,
    val ledgerEntry: ClientLedgerEntry?,
    val outcome: ClientPackageMutationOutcome,
)
