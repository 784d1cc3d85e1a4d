/*
 * Holds the visible toast and a bounded waiting queue in Compose state, so readers recompose on
 * every change. show gives each message an increasing id, drops duplicates, and either fills the
 * empty slot or appends to the queue. dismiss with the current id promotes the oldest waiting
 * message. The Detached instance ignores every show.
 */
package app.velvitix.core.designsystem

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class VelvitixToastPresenter {
    private val isHosted: Boolean

    constructor() {
        isHosted = true
    }
    private constructor(isHosted: Boolean) {
        this.isHosted = isHosted
    }
    private var nextId = 0L

    var current by mutableStateOf<VelvitixToastMessage?>(null)
        private set

    private val mutableQueued = mutableStateListOf<VelvitixToastMessage>()

    val queued: List<VelvitixToastMessage>
        get() = mutableQueued

    fun show(toast: VelvitixToast) {
        if (!isHosted || isDuplicate(toast)) return

        val message = VelvitixToastMessage(id = nextId++, toast = toast)
        if (current == null) {
            current = message
            return
        }

        // At QUEUE_LIMIT (3), the oldest waiting message is dropped to make room.
        if (mutableQueued.size == QUEUE_LIMIT) mutableQueued.removeAt(0)
        mutableQueued += message
    }

    fun show(title: String, style: VelvitixToastStyle = VelvitixToastStyle.INFO, durationMillis: Int = style.defaultDurationMillis) {
        show(VelvitixToast(title, style, durationMillis))
    }

    fun dismiss(id: Long) {
        // A stale id, such as one from a card that was already replaced, leaves the state
        // unchanged.
        if (current?.id != id) return
        current = if (mutableQueued.isEmpty()) null else mutableQueued.removeAt(0)
    }

    /**
     * Only the current message and the newest queued message are compared, so with X current and
     * [A, B] queued, showing A again still queues it.
     */
    private fun isDuplicate(toast: VelvitixToast): Boolean {
        return current?.toast?.isSameMessage(toast) == true ||
            mutableQueued.lastOrNull()?.toast?.isSameMessage(toast) == true
    }

    companion object {
        val Detached = VelvitixToastPresenter(isHosted = false)

        const val QUEUE_LIMIT = 3
    }
}
