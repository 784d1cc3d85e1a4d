/*
 * Pairs a newly chosen payment client with the previous one, which may be null.
 */
package app.velvitix.feature.accounting.ui

import java.util.UUID

data class PaymentClientSelection(val previousClientId: UUID?, val clientId: UUID)
