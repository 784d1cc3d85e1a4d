/*
 * Pairs the Intent that launches a contact picker with the picker's mode.
 */
package app.velvitix.feature.clients.platform

import android.content.Intent

data class ClientContactPickerLaunchRequest(
    val mode: ClientContactPickerMode,
    val intent: Intent,
)
