/*
 * The reasons why loading an existing client into the editor can fail.
 */
package app.velvitix.feature.clients.ui

enum class ClientEditorLoadFailure {
    NOT_FOUND,
    ARCHIVED_CLIENT,
    INVALID_STORED_DATA,
    DATABASE_READ,
}
