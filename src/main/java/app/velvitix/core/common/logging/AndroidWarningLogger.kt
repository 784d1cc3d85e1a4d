/*
 * Forwards each warning to Android's Log.w, keeping the caller's tag and message unchanged.
 */
package app.velvitix.core.common.logging

import android.util.Log

/** Пишет диагностические предупреждения в системный журнал Android. */
object AndroidWarningLogger : WarningLogger {
    override fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
