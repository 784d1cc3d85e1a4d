/*
 * Signals a malformed wire value and names the offending field in its message.
 */
package app.velvitix.core.auth.transport

class AuthWireValueException(
    val field: String
) : Exception("Invalid auth wire value: $field")
