/*
 * Parses only canonical UUID text. The parsed value is printed back and compared, so a spelling
 * such as uppercase hex fails the round trip. parseNonZero also rejects ZERO_UUID. Failures name
 * the caller's field.
 */
package app.velvitix.core.auth.transport

import app.velvitix.core.auth.session.ZERO_UUID
import java.util.UUID

object AuthWireUuid {
    @Throws(AuthWireValueException::class)
    fun parse(value: String, field: String): UUID {
        val uuid = try {
            UUID.fromString(value)
        } catch (_: IllegalArgumentException) {
            throw AuthWireValueException(field)
        }
        if (uuid.toString() != value) throw AuthWireValueException(field)
        return uuid
    }

    fun parseNonZero(value: String, field: String): UUID {
        val uuid = parse(value, field)
        if (uuid == ZERO_UUID) throw AuthWireValueException(field)
        return uuid
    }

    fun canonicalString(value: UUID): String = value.toString()
}
