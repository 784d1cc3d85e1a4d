package app.velvitix.core.designsystem

data class VelvitixToast(
    val title: String,
    val style: VelvitixToastStyle = VelvitixToastStyle.INFO,
    val durationMillis: Int = style.defaultDurationMillis,
) {
    /**
     * Duration is ignored, so toasts that differ only in durationMillis count as the same message.
     */
    fun isSameMessage(other: VelvitixToast): Boolean =
        title == other.title && style == other.style

    /**
     * With touch exploration on, every toast stays 30 seconds, whatever its own duration.
     */
    fun autoDismissDurationMillis(isTouchExplorationEnabled: Boolean): Int =
        if (isTouchExplorationEnabled) ACCESSIBILITY_DURATION_MILLIS else durationMillis

    companion object {
        const val DEFAULT_DURATION_MILLIS = 3_500
        const val ACCESSIBILITY_DURATION_MILLIS = 30_000
        const val FAILURE_DURATION_MILLIS = 5_000
    }
}
