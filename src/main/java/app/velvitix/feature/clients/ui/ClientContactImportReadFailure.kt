/*
 * The kinds of failure that can occur when reading contacts into the import flow.
 */
package app.velvitix.feature.clients.ui

enum class ClientContactImportReadFailure {
    CONTACTS_UNAVAILABLE,
    NO_VALID_CONTACTS,
    CLIENTS_UNAVAILABLE,
}
