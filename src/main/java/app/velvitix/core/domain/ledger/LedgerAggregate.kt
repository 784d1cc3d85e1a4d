/*
 * Wraps an optional Long value; null means no value is held.
 */
package app.velvitix.core.domain.ledger

internal data class LedgerAggregate(val valueOrNull: Long?)
