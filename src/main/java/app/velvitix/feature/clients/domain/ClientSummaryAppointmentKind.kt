/*
 * The three roles an appointment can take in a client summary: current, next or last.
 */
package app.velvitix.feature.clients.domain

enum class ClientSummaryAppointmentKind {
    CURRENT,
    NEXT,
    LAST,
}
