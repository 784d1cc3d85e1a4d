/*
 * Closed set of reasons a client change is refused: invalid data or missing client.
 */
package app.velvitix.feature.clients.data

sealed interface ClientMutationRejection {
    data object InvalidClientData : ClientMutationRejection
    data object ClientNotFound : ClientMutationRejection
}
