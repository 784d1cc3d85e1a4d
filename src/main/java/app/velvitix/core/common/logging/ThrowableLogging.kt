package app.velvitix.core.common.logging

/**
 * Формирует описание исключения для внутренних логов.
 *
 * [Throwable.message] показывается только для исключений из пакета `android.database`.
 */
fun Throwable?.logDescription(): String {
    // A null throwable still produces a "cause=" entry, so log lines keep one shape.
    if (this == null) return "cause=unknown"

    val type = javaClass.name
    return if (type.startsWith(SAFE_MESSAGE_PACKAGE_PREFIX)) {
        "cause=$type: $message"
    } else {
        "cause=$type"
    }
}

/**
 * The trailing dot means subpackages match but a name like "android.databaseX" does not.
 */
private const val SAFE_MESSAGE_PACKAGE_PREFIX = "android.database."
