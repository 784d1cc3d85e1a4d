/*
 * Holds the acknowledgement flag and message fixed at construction, and each call checks the flag
 * before asking the presenter for a success toast.
 */
package app.velvitix.app

import app.velvitix.core.designsystem.VelvitixToastPresenter
import app.velvitix.core.designsystem.VelvitixToastStyle

/**
 * Shows the success toast only when the root reset was acknowledged.
 */
internal class RootResetToastAction(
    private val rootResetAcknowledged: Boolean,
    private val toastPresenter: VelvitixToastPresenter,
    private val restoredMessage: String
) {
    suspend operator fun invoke() {
        if (rootResetAcknowledged) {
            toastPresenter.show(
                title = restoredMessage,
                style = VelvitixToastStyle.SUCCESS
            )
        }
    }
}
