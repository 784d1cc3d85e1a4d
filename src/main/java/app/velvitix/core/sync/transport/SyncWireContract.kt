/*
 * Stamps each sync request with the contract level and a client identifier, which is built once
 * from the platform, version and build, sanitized and joined with slashes.
 */
package app.velvitix.core.sync.transport

import okhttp3.Request

internal object SyncWireContract {
    const val CONTRACT_HEADER: String = "X-Velvitix-Contract"
    const val CLIENT_HEADER: String = "X-Velvitix-Client"
    const val LEVEL: Int = 2
    const val CLIENT_VALUE_MAXIMUM_LENGTH: Int = 64

    /**
     * Built when the object initializes; here it yields "android/0.2.0/6", well under the
     * 64-character cap.
     */
    val clientValue: String = makeClientValue("0.2.0", "6")

    /**
     * header() replaces any earlier value with the same name, so applying this twice still leaves
     * one of each header.
     */
    fun apply(builder: Request.Builder): Request.Builder =
        builder.header(CONTRACT_HEADER, "$LEVEL")
            .header(CLIENT_HEADER, clientValue)

    fun makeClientValue(
        version: String?,
        build: String?,
    ): String {
        // A null or empty part becomes "unknown", so makeClientValue(null, "é1") gives
        // "android/unknown/_1".
        val raw =
            listOf(
                PLATFORM,
                version,
                build,
            ).joinToString(COMPONENT_SEPARATOR.toString(), transform = ::sanitizedComponent)
        // Truncation can cut the last component partway, for example when a long version pushes
        // the build past 64 characters.
        return raw.take(CLIENT_VALUE_MAXIMUM_LENGTH)
    }

    // Replaces every code point outside [A-Za-z0-9._-] with the replacement character.
    fun sanitizedComponent(component: String?): String =
        if (component.isNullOrEmpty()) {
            UNKNOWN_COMPONENT
        } else {
            buildString(component.length) {
                var index = 0
                while (index < component.length) {
                    val codePoint = component.codePointAt(index)
                    append(if (isComponentCodePoint(codePoint)) codePoint.toChar() else REPLACEMENT)
                    // The index advances by one or two chars for each code point, so a surrogate
                    // pair becomes one '_' and the output can be shorter than the input.
                    index += Character.charCount(codePoint)
                }
            }
        }

    private fun isComponentCodePoint(codePoint: Int): Boolean =
        codePoint in 65..90 ||
            codePoint in 97..122 ||
            codePoint in 48..57 ||
            codePoint == 46 ||
            codePoint == 95 ||
            codePoint == 45

    private const val PLATFORM: String = "android"
    private const val UNKNOWN_COMPONENT: String = "unknown"
    private const val REPLACEMENT: Char = '_'
    private const val COMPONENT_SEPARATOR: Char = '/'
}
