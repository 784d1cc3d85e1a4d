/*
 * Starts a call or message toward a target and reports whether it launched.
 */
package app.velvitix.feature.clients.platform

interface ClientCommunicationLauncher {
    fun launch(
        action: ClientCommunicationAction,
        target: String,
    ): ClientCommunicationLaunchResult
}
