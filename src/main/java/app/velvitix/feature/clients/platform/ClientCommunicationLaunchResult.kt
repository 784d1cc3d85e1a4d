/*
 * Outcome of a communication launch: started, or no handler or permission.
 */
package app.velvitix.feature.clients.platform

enum class ClientCommunicationLaunchResult {
    LAUNCHED,
    UNAVAILABLE,
}
