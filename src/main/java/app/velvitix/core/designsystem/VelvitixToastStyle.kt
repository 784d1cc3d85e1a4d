/*
 * Lists the toast severities, each mapping to its auto-dismiss time and its icon drawable.
 */
package app.velvitix.core.designsystem

import androidx.annotation.DrawableRes
import app.velvitix.R

enum class VelvitixToastStyle {
    SUCCESS,
    WARNING,
    FAILURE,
    INFO,
    ;

    /**
     * FAILURE lingers 5,000 ms; every other style uses 3,500 ms.
     */
    val defaultDurationMillis: Int
        get() = when (this) {
            SUCCESS,
            WARNING,
            INFO,
            -> VelvitixToast.DEFAULT_DURATION_MILLIS

            FAILURE -> VelvitixToast.FAILURE_DURATION_MILLIS
        }

    @get:DrawableRes
    val iconRes: Int
        get() = when (this) {
            SUCCESS -> R.drawable.ic_check_circle_filled
            WARNING -> R.drawable.ic_warning
            FAILURE -> R.drawable.ic_close_circle
            INFO -> R.drawable.ic_info
        }
}
