/*
 * Actions that change a client and whose failures the detail dialogs report.
 */
package app.velvitix.feature.clients.ui

enum class ClientDetailMutation {
    ARCHIVE,
    RESTORE,
}
