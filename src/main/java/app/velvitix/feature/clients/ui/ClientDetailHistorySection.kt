/*
 * Sub-sections of a client's history: appointments, ledger and packages.
 */
package app.velvitix.feature.clients.ui

enum class ClientDetailHistorySection {
    APPOINTMENTS,
    LEDGER,
    PACKAGES,
}
