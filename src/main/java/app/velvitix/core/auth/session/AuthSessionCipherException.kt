/*
 * A cipher failure tagged PERMANENT or TRANSIENT; the message names only the kind.
 */
package app.velvitix.core.auth.session

class AuthSessionCipherException(
    val kind: Kind,
    cause: Throwable? = null,
) : Exception("Auth session cipher failure: ${kind.name}", cause) {
    enum class Kind { PERMANENT, TRANSIENT }
}
