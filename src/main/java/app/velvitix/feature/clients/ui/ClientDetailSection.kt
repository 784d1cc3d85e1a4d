/*
 * Top-level sections of the client detail screen.
 */
package app.velvitix.feature.clients.ui

enum class ClientDetailSection {
    SUMMARY,
    INFO,
    HISTORY,
}
