package app.velvitix.core.common.logging

/** Порт для диагностических предупреждений. */
fun interface WarningLogger {
    /**
     * The message arrives already formatted, for example with logDescription().
     */
    fun warn(tag: String, message: String)
}
