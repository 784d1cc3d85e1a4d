/*
 * Selects whether a client list shows active or archived clients.
 */
package app.velvitix.feature.clients.domain

enum class ClientListScope { ACTIVE, ARCHIVED }
