/*
 * Collector that hides the software keyboard on every emitted value, whether true or false. With a
 * null controller it does nothing.
 */
package app.velvitix.feature.clients.ui

import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.flow.FlowCollector

/** Прячет клавиатуру. */
internal class KeyboardHider(
    private val keyboardController: SoftwareKeyboardController?,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        keyboardController?.hide()
    }
}
