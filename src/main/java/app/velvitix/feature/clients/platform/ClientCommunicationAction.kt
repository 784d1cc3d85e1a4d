/*
 * The two ways to reach a client: a dialer call or a text message.
 */
package app.velvitix.feature.clients.platform

enum class ClientCommunicationAction {
    CALL,
    MESSAGE,
}
