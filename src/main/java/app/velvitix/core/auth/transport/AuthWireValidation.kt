/*
 * Counts string lengths in code points rather than UTF-16 units. It also tests bearer tokens for
 * the token68 shape: 1 to 8192 UTF-8 bytes of allowed characters, followed only by optional
 * trailing '=' padding.
 */
package app.velvitix.core.auth.transport

object AuthWireValidation {
    fun isBounded(value: String, range: IntRange): Boolean =
        value.codePointCount(0, value.length) in range

    fun isValidBearerToken(token: String): Boolean {
        val bytes = token.toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || bytes.size > 8192) return false
        var sawUnpadded = false
        var sawPadding = false
        for (byte in bytes) {
            val value = byte.toInt() and 0xFF
            if (value == '='.code) {
                sawPadding = true
                continue
            }
            // Any character after an '=' fails, so "ab=c" is rejected while "ab==" passes; padding
            // alone fails through sawUnpadded.
            if (sawPadding || !isToken68Byte(value)) return false
            sawUnpadded = true
        }
        return sawUnpadded
    }

    private fun isToken68Byte(value: Int): Boolean =
        value in '0'.code..'9'.code ||
            value in 'A'.code..'Z'.code ||
            value in 'a'.code..'z'.code ||
            value == '-'.code || value == '.'.code || value == '_'.code ||
            value == '~'.code || value == '+'.code || value == '/'.code
}
