/*
 * Pairs a search query with total and visible clients.
 */
package app.velvitix.feature.clients.data

import app.velvitix.core.domain.model.Client

data class ClientListQuerySnapshot(
    val searchQuery: String,
    val totalClientCount: Int,
    val visibleClients: List<Client>
)
