/*
 * A launcher that starts nothing and reports every call or message request as UNAVAILABLE. It can
 * stand wherever a ClientCommunicationLauncher is needed.
 */
@file:JvmName("ClientCommunicationLauncherKt")

package app.velvitix.feature.clients.platform

val unavailableClientCommunicationLauncher = object : ClientCommunicationLauncher {
    override fun launch(
        action: ClientCommunicationAction,
        target: String,
    ): ClientCommunicationLaunchResult = ClientCommunicationLaunchResult.UNAVAILABLE
}
