/*
 * Filters clients by a free-text query that matches case-folded names or digit substrings of
 * phones. A caller-supplied hook runs repeatedly so a long filter can be interrupted.
 */
package app.velvitix.feature.clients.domain

import app.velvitix.core.common.locale.AppLocale
import app.velvitix.core.domain.model.Client
import java.util.Locale

object ClientSearch {
    /**
     * In-memory filtering is cooperative: the checkpoint runs before the query
     * is prepared and before each client's name and phone matching.
     */
    fun filter(
        clients: List<Client>,
        query: String,
        locale: Locale = AppLocale.LOCALE,
        cancellationCheckpoint: () -> Unit = {},
    ): List<Client> {
        cancellationCheckpoint()
        val normalizedQuery = query.trimClientWhitespace()
        // A blank query returns the input list itself, unfiltered.
        if (normalizedQuery.isEmpty()) return clients
        val nameQuery = localizedCaseFoldKey(normalizedQuery, locale)
        val digitsQuery = normalizedQuery.decimalDigits()
        return clients.filter { client ->
            cancellationCheckpoint()
            // An empty digit query is skipped because contains with an empty string is always true
            // and would match every client with a phone.
            localizedCaseFoldKey(client.name, locale).contains(nameQuery) ||
                digitsQuery.isNotEmpty() &&
                client.phone
                    ?.decimalDigits()
                    ?.contains(digitsQuery) == true
        }
    }
}
