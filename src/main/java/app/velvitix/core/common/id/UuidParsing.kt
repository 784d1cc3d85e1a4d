package app.velvitix.core.common.id

import java.util.UUID

/**
 * 32 hex digits in groups 8-4-4-4-12 plus 4 hyphens gives 36 characters.
 */
private const val CANONICAL_UUID_LENGTH = 36

/**
 * Принимает только канонический lowercase/uppercase UUID вида 8-4-4-4-12.
 */
fun String.toUuidOrNull(): UUID? {
    // Shorter forms such as "1-2-3-4-5" are rejected before parsing.
    if (length != CANONICAL_UUID_LENGTH) {
        return null
    }

    return try {
        val parsed = UUID.fromString(this)

        // `UUID.fromString` принимает и нестандартные записи.
        // Повторное форматирование оставляет только канонический вход
        // в uppercase или lowercase.
        parsed.takeIf { it.toString().equals(this, ignoreCase = true) }
    } catch (e: IllegalArgumentException) {
        // Malformed input yields null, never an exception.
        null
    }
}
