/*
 * A phone callback object that ignores every client phone target it receives.
 */
package app.velvitix.feature.appointments.ui

import app.velvitix.feature.clients.domain.ClientPhoneTarget

internal object PreviewClientPhoneCallback : (ClientPhoneTarget) -> Unit {
    override fun invoke(target: ClientPhoneTarget) = Unit
}
